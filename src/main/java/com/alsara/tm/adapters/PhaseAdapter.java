package com.alsara.tm.adapters;

import android.content.Context;

import com.alsara.tm.model.TMPhase;

import java.util.ArrayList;

/**
 * Spinner adapter showing the name of each phase; a zone without phases gives a null list.
 */
public class PhaseAdapter extends NameSpinnerAdapter<TMPhase> {

    public PhaseAdapter(Context context, ArrayList<TMPhase> phases) {
        super(context, phases);
    }

    @Override
    String getName(TMPhase item) {
        return item.getName();
    }
}
