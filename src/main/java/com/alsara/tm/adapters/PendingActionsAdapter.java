package com.alsara.tm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.alsara.tm.R;
import com.alsara.tm.model.Action;

import java.util.ArrayList;

/**
 * One Button per pending action, labelled with the action name. The row layout wires the button
 * to ActionsActivity.doAction (android:onClick), which chooses the screen by that label, so the
 * rows must be inflated with the activity's context.
 */
public class PendingActionsAdapter extends BaseAdapter {

    private ArrayList<Action> items;
    private LayoutInflater inflater;

    public PendingActionsAdapter(Context context, ArrayList<Action> actions) {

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
        if (convertView == null)
            vi = inflater.inflate(R.layout.pending_action_item, parent, false);

        Button actionButton = (Button) vi.findViewById(R.id.action_button);
        actionButton.setText(items.get(position).getName());

        return vi;
    }
}
