/*
 * Backs a ListView of TMList entries, drawing one row per list with its number, date and type,
 * plus a SÍ/NO flag for the number-one list. Rows are recycled, and getView overwrites every field
 * each time it is called.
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
import com.alsara.tm.model.TMList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IncidenceListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Static and shared by all instances. Each constructor replaces it with the inflater of its
     * own activity.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<TMList> items;

    public IncidenceListAdapter(Activity a, ArrayList<TMList> list) {
        activity = a;
        items = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the TMList. The position also serves as the item id.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if(convertView == null) {
            vi = inflater.inflate(R.layout.incidence_list_item, null);
        }

        TMList theItem = items.get(position);

        // List number
        TextView listNumber = (TextView)vi.findViewById(R.id.listNumber);
        // Concatenated with an empty string so the number is passed as text. TextView.setText(int)
        // would instead treat it as a string resource id.
        listNumber.setText( "" + theItem.getListNumber() );

        // Date
        TextView listDate = (TextView)vi.findViewById(R.id.listDate);
        listDate.setText( createDateText(theItem.getListDate()) );

        // List type
        TextView listType = (TextView)vi.findViewById(R.id.listType);
        listType.setText( theItem.getListType() );

        // Number one list
        TextView listNumberOne = (TextView)vi.findViewById(R.id.listNumberOne);
        // Only 0 shows NO; any other value shows SÍ.
        listNumberOne.setText( theItem.getNumberOneList() == 0 ? "NO" : "SÍ" );

        return vi;
    }

    private String createDateText(Date date)
    {
        // Builds a new formatter on each call, using the default locale and a
        // day/month/four-digit-year pattern.
        SimpleDateFormat format =
                new SimpleDateFormat( "dd/MM/yyyy" );
        return format.format(date);
    }
}
