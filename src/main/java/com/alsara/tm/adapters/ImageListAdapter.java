/*
 * Feeds a RecyclerView with one image button per ChecklistDocument. onCreateViewHolder inflates a
 * row and keeps its button in an ImageHolder. onBindViewHolder shows the document's bitmap, or an
 * icon chosen from its file type when it has no bitmap.
 */
package com.alsara.tm.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alsara.tm.R;
import com.alsara.tm.model.ChecklistDocument;

import java.util.ArrayList;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageHolder>{

    private ArrayList<ChecklistDocument> documents;
    private Context context;

    public ImageListAdapter(ArrayList<ChecklistDocument> docs, Context context) {
        documents = docs;
        this.context = context;
    }

    /**
     * Keeps the row's image button so that binding does not search the view tree again.
     */
    public class ImageHolder extends RecyclerView.ViewHolder {

        public ImageButton imageButton;

        public ImageHolder(View itemView) {
            super(itemView);

            imageButton = (ImageButton)itemView.findViewById(R.id.imageInList);
        }
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.imagelist_item, viewGroup, false);
        return new ImageHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int i) {
        ChecklistDocument doc = documents.get(i);
        if (doc.getBitmap() != null)
        {
            holder.imageButton.setImageBitmap(doc.getBitmap());
        }
        else
        {
            // With no bitmap, falls back to a file-type icon. A new bitmap is decoded from
            // resources on every bind.
            Bitmap bm = getExtensionBitmap(doc.getFileType());
            holder.imageButton.setImageBitmap(bm);
        }
    }

    private Bitmap getExtensionBitmap(String extension )
    {
        // Looks up a drawable whose resource name equals the file type, e.g. type "pdf" finds
        // R.drawable.pdf if it exists. getIdentifier returns 0 when there is no match.
        int id = context.getResources().getIdentifier(extension, "drawable",
                context.getPackageName());
        if ( id != 0 )
        {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        else
        {
            // Types with no matching drawable get the generic R.drawable.inf icon.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.inf);
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }
}
