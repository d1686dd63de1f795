/*
 * Feeds a list view with one row per ChecklistItem. Each row shows the question, a subtitle and
 * three answer buttons, of which only the one matching the stored answer is drawn "on". A plus
 * button lights up when the item has attachments or notes, and a marker appears when previous
 * incidences exist. The adapter only sets images and visibility; it attaches no click handling to
 * the buttons.
 */
package com.alsara.tm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.model.ChecklistItem;

import java.util.ArrayList;

public class ChecklistAdapter extends BaseAdapter {

    private ArrayList<ChecklistItem> items;
    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Decides the subtitle: true shows the item's chapter, false shows its room id.
     */
    private boolean showItemsPerRoom;

    public ChecklistAdapter(Activity activity, ArrayList<ChecklistItem> data, boolean showItemsPerRoom) {

        this.activity = activity;
        items = data;
        this.showItemsPerRoom = showItemsPerRoom;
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
        // Inflates only when no recycled row is offered; every widget in a recycled row is reset
        // below, so no state leaks between items.
        if (convertView == null)
            vi = inflater.inflate(R.layout.checklist_item, null);

        ChecklistItem theItem = items.get(position);

        TextView itemName = (TextView) vi.findViewById(R.id.itemName);
        itemName.setText(theItem.getQuestion());

        TextView itemSubTitle = (TextView) vi.findViewById(R.id.itemSubtitle);
        if (showItemsPerRoom) {
            itemSubTitle.setText(theItem.getChapter());
        } else {
            itemSubTitle.setText(theItem.getRoomId());
        }

        ImageButton okButton = (ImageButton) vi.findViewById(R.id.ok_button);
        // Each of the ok, ko and na buttons compares against a different constant, so an answer
        // matching none of them leaves all three "off".
        if (theItem.getAnswer() == ChecklistItem.CHECKLIST_OK) {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }

        ImageButton koButton = (ImageButton) vi.findViewById(R.id.ko_button);
        if (theItem.getAnswer() == ChecklistItem.CHECKLIST_KO) {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }

        ImageButton naButton = (ImageButton) vi.findViewById(R.id.na_button);
        if (theItem.getAnswer() == ChecklistItem.CHECKLIST_NA) {
            naButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.na_on));
        } else {
            naButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.na_off));
        }

        ImageButton plusButton = (ImageButton) vi.findViewById(R.id.plus_button);
        boolean plus = false;
        // The checks run in order and any one is enough. Example: no files or photos, but a log of
        // "ab", has length 2 > 1 and lights the button, while a one-character log does not. getLog
        // and getAddToLog are called without null checks.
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

        ImageView previousIncidenceImage = (ImageView) vi.findViewById(R.id.previousIncidenceImage);
        if (theItem.getPreviousIncidences() != 0) {
            previousIncidenceImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned whether or
            // not the marker shows.
            previousIncidenceImage.setVisibility(View.INVISIBLE);
        }

        return vi;
    }

}
