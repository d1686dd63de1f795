/*
 * Feeds a list view with one row per Access. Each row shows its date range, access type, details,
 * responsible person and phone. The row count follows the list given to the constructor, which is
 * kept by reference rather than copied.
 */
package com.alsara.tm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.model.Access;
import com.alsara.tm.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccessAdapter extends BaseAdapter {

    private ArrayList<Access> items;
    /**
     * Static, so it is shared by all instances and reassigned each time a constructor runs.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;

    public AccessAdapter(Activity activity, ArrayList<Access> accessList) {

        this.activity = activity;
        items = accessList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Access at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // Inflates a new row only when the list view offers no recycled one; a recycled row has
        // every text field overwritten below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.access_item, null);

        Access theItem = items.get(position);

        TextView accessDates = (TextView) vi.findViewById(R.id.access_dates);
        accessDates.setText(createDateText(theItem.getStartDate(), theItem.getEndDate()));

        TextView accessType = (TextView) vi.findViewById(R.id.access_type);
        accessType.setText(theItem.getAccessType());

        TextView accessDetails = (TextView) vi.findViewById(R.id.access_details);
        accessDetails.setText(theItem.getAccessDetails());

        TextView accessResponsible = (TextView) vi.findViewById(R.id.access_responsible);
        accessResponsible.setText(theItem.getResponsible());

        TextView accessPhone = (TextView) vi.findViewById(R.id.access_phone);
        accessPhone.setText(theItem.getPhone());

        return vi;
    }

    /**
     * Always formats the start date. A real end date gives "Desde <start> hasta <end>", and an end
     * date DateUtils treats as null gives "Desde <start> en adelante".
     */
    private String createDateText(Date start, Date end) {

        String txt;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        String txtStart = sdf.format(start);

        if (!DateUtils.isNullDate(end)) {

            String txtEnd = sdf.format(end);
            txt = String.format("Desde %s hasta %s", txtStart, txtEnd);
        } else {
            txt = String.format("Desde %s en adelante", txtStart);
        }

        return txt;
    }
}
