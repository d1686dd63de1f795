package com.alsara.tm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.model.ChecklistTextItem;

import java.util.ArrayList;

/**
 * List adapter for the comment log. Each row shows the text of one entry. The list given to the
 * constructor is kept as is, so the caller can change it and call notifyDataSetChanged.
 */
public class ChecklistDetailTextAdapter extends BaseAdapter {

    private Context context;
    private static LayoutInflater inflater = null;
    private ArrayList<ChecklistTextItem> items;

    public ChecklistDetailTextAdapter(Context ctx, ArrayList<ChecklistTextItem> list) {
        context = ctx;
        items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if(convertView == null) {
            vi = inflater.inflate(R.layout.checklist_detail_text_item, parent, false);
        }

        TextView commentText = (TextView)vi.findViewById(R.id.comment_text);
        commentText.setText(items.get(position).getText());

        return vi;
    }
}
