/*
 * Binds a list of Action objects to list rows, each showing the action's name and its date written
 * day first. The adapter keeps the caller's list, so its counts and rows follow later changes to
 * that list once the view is notified. A recycled row view is refilled rather than inflated again.
 */
package com.alsara.tm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.model.Action;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * One row per done action with its name and date (dd/MM/yyyy).
 */
public class DoneActionsAdapter extends BaseAdapter {

    private ArrayList<Action> items;
    private LayoutInflater inflater;

    public DoneActionsAdapter(Context context, ArrayList<Action> actions) {

        items = actions;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A recycled row already has the layout, so only a missing one is inflated; both paths
        // then overwrite the name and the date.
        if (convertView == null)
            vi = inflater.inflate(R.layout.done_action_item, parent, false);

        Action theAction = items.get(position);

        TextView actionName = (TextView) vi.findViewById(R.id.action_name);
        actionName.setText(theAction.getName());

        // dd and MM are zero-padded and yyyy has four digits, and the date is written in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        TextView actionDate = (TextView) vi.findViewById(R.id.action_date);
        actionDate.setText(sdf.format(theAction.getDate()));

        return vi;
    }
}
