/*
 * Shared base for spinner adapters that show one name per item, where subclasses only say how to
 * get an item's name. The closed spinner and its dropdown rows are built by one helper with
 * different layouts. Positions map straight onto list indexes, and a null list counts as zero
 * rows, so the spinner asks for no views.
 */
package com.alsara.tm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsara.tm.R;

import java.util.ArrayList;

/**
 * Spinner adapter showing the name of each item, in list order, so a spinner position is the
 * index in the list. A null list shows no rows.
 */
abstract class NameSpinnerAdapter<T> extends BaseAdapter {

    private ArrayList<T> items;
    private LayoutInflater inflater;

    NameSpinnerAdapter(Context context, ArrayList<T> items) {

        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    abstract String getName(T item);

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.select_product_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.select_product_dropdown_item);
    }

    private View createView(int position, View convertView, ViewGroup parent, int layout) {

        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(layout, parent, false);

        // The layout's root must itself be a TextView, because the whole row is cast to it instead
        // of being searched by id.
        TextView name = (TextView) vi;
        name.setText(getName(items.get(position)));

        return vi;
    }
}
