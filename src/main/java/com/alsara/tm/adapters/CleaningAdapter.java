/*
 * Feeds a list view with one row per CleaningItem, showing the question and ok, ko and na buttons.
 * Only the button matching the stored answer is drawn "on". A plus button lights up when the item
 * has files, local photos or notes. Rows are recycled, and every widget is reset for each
 * position.
 */
package com.alsara.tm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.model.CleaningItem;

import java.util.ArrayList;

public class CleaningAdapter extends BaseAdapter {

    private ArrayList<CleaningItem> items;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor call.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;

    public CleaningAdapter(Activity activity, ArrayList<CleaningItem> data) {

        this.activity = activity;
        items = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A fresh row is inflated only when the list view has none to recycle.
        if (convertView == null)
            vi = inflater.inflate(R.layout.cleaning_item, null);

        CleaningItem theItem = items.get(position);

        TextView itemName = (TextView) vi.findViewById(R.id.itemName);
        itemName.setText(theItem.getQuestion());

        ImageButton okButton = (ImageButton) vi.findViewById(R.id.ok_button);
        // The answer is compared with CleaningItem's own CHECKLIST_OK, CHECKLIST_KO and
        // CHECKLIST_NA constants; a value matching none of them leaves all three buttons "off".
        if (theItem.getAnswer() == CleaningItem.CHECKLIST_OK) {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }

        ImageButton koButton = (ImageButton) vi.findViewById(R.id.ko_button);
        if (theItem.getAnswer() == CleaningItem.CHECKLIST_KO) {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }

        ImageButton naButton = (ImageButton) vi.findViewById(R.id.na_button);
        if (theItem.getAnswer() == CleaningItem.CHECKLIST_NA) {
            naButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.na_on));
        } else {
            naButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.na_off));
        }

        ImageButton plusButton = (ImageButton) vi.findViewById(R.id.plus_button);
        boolean plus = false;
        // Any one of these lights the button: a non-empty file id list, a non-empty local photo
        // list, or a log or pending log text longer than one character. getLog and getAddToLog
        // must be non-null, since their lengths are read directly.
        if (theItem.getFilesId() != null && theItem.getFilesId().size() > 0) {
            plus = true;
        } else if (theItem.getLocalPhotos() != null && theItem.getLocalPhotos().size() > 0) {
            plus = true;
        } else if (theItem.getLog().length() > 1 || theItem.getAddToLog().length() > 1) {
            plus = true;
        }

        if (plus) {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_on));
        } else {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_off));
        }

        return vi;
    }

}
