package com.alsara.tm.adapters;

import android.content.Context;

import com.alsara.tm.model.TMZone;

import java.util.ArrayList;

/**
 * Spinner adapter showing the name of each zone.
 */
public class ZoneAdapter extends NameSpinnerAdapter<TMZone> {

    public ZoneAdapter(Context context, ArrayList<TMZone> zones) {
        super(context, zones);
    }

    @Override
    String getName(TMZone item) {
        return item.getName();
    }
}
