/*
 * Backs a ListView of reception checklist items, turning each ReceptionItem into one row. A row
 * shows a shortened product name, ok/ko/ok-with-reservations icons from its answer, and a plus
 * icon for attachments or log text. It also shows a received icon and a previous-incidence
 * warning. Rows whose state is one of three listed values are covered, and their buttons are
 * disabled.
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
import androidx.core.content.res.ResourcesCompat;

import com.alsara.tm.R;
import com.alsara.tm.model.ReceptionItem;

import java.util.ArrayList;

public class ReceptionAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Static and shared across instances. Each constructor overwrites it with its own activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<ReceptionItem> items;

    public ReceptionAdapter(Activity a, ArrayList<ReceptionItem> data) {
        activity = a;
        items = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position rather than the ReceptionItem. The position is used as the id too.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if(convertView == null) {
            vi = inflater.inflate(R.layout.reception_item, null);
        }

        ReceptionItem theItem = items.get(position);

        TextView itemName = (TextView)vi.findViewById(R.id.itemName);
        // Mostramos el nombre a partir de "Plta", si aparece
        String fullName = theItem.getProductName();
        // Shows the name from the first "Plta" onward, e.g. "Bloque A Plta 2 Puerta 3" becomes
        // "Plta 2 Puerta 3". The match is case-sensitive, and a name without it is shown whole.
        int index = fullName.indexOf("Plta");
        String shortName;

        if (index == -1) {
            shortName = fullName;
        } else {
            shortName = fullName.substring(index);
        }
        itemName.setText(shortName);

        ImageButton okButton = (ImageButton)vi.findViewById(R.id.ok_button);
        // An answer equal to one of the three CHECKLIST constants lights exactly one answer icon.
        // Any other answer leaves all three off.
        if(theItem.getAnswer() == ReceptionItem.CHECKLIST_OK) {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }
        ImageButton koButton = (ImageButton)vi.findViewById(R.id.ko_button);
        if(theItem.getAnswer() == ReceptionItem.CHECKLIST_KO) {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }
        ImageButton notPerfectButton = (ImageButton)vi.findViewById(R.id.not_perfect_button);
        if(theItem.getAnswer() == ReceptionItem.CHECKLIST_NOT_PERFECT) {
            notPerfectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_reparos_on));
        } else {
            notPerfectButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_reparos_off));
        }
        ImageButton plusButton = (ImageButton)vi.findViewById(R.id.plus_button);
        boolean plus = false;
        // The plus icon is lit if there are file ids or local photos. It is also lit if either the
        // log or the text to add to it is longer than one character.
        if ( theItem.getFilesId() != null && theItem.getFilesId().size() > 0 ) {
            plus = true;
        }
        else if ( theItem.getLocalPhotos() != null && theItem.getLocalPhotos().size() > 0 ) {
            plus = true;
        }
        else if ( theItem.getLog().length() > 1 || theItem.getAddToLog().length() > 1 ) {
            plus = true;
        }
        if ( plus ) {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_on));
        } else {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_off));
        }
        ImageButton recepcionedButton = (ImageButton)vi.findViewById(R.id.receptioned_button);
        // Only the value 1 counts as received; any other value shows the not-received icon.
        if(theItem.getReceptioned() == 1) {
            recepcionedButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.reception_ok));
        } else {
            recepcionedButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.reception_ko));
        }
        ImageButton previousIncidenceImage = (ImageButton)vi.findViewById(R.id.previousIncidenceImageButton);
        // 0 and any unlisted value hide the warning with INVISIBLE, which keeps its space in the
        // row. 1 shows the normal warning icon and 2 the red one.
        switch (theItem.getHasIncidences()) {
            case 0:
                // Sin incidencias
                previousIncidenceImage.setVisibility(View.INVISIBLE);
                break;
            case 1:
                previousIncidenceImage.setVisibility(View.VISIBLE);
                previousIncidenceImage.setImageDrawable( ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.warning, null) );
                break;
            case 2:
                previousIncidenceImage.setVisibility(View.VISIBLE);
                previousIncidenceImage.setImageDrawable( ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.warning_red, null) );
                break;
            default:
                previousIncidenceImage.setVisibility(View.INVISIBLE);
        }
        // Deshabilitar según el estado
        View disabledCover = vi.findViewById(R.id.disableCover);
        // Compared ignoring case, so "sin auditar" also disables the row. getState must return a
        // non-null string here.
        boolean disabled = theItem.getState().equalsIgnoreCase("Sin Auditar")
                || theItem.getState().equalsIgnoreCase("Checklist Obra")
                || theItem.getState().equalsIgnoreCase("Repasado Obra");
        // Both branches set the cover and all five buttons, because recycled rows keep their
        // previous enabled state. The incidence warning button is not changed here.
        if(disabled) {
            // Mostramos la capa que cubre el elemento y deshabilitamos los botones
            disabledCover.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
            koButton.setEnabled(false);
            notPerfectButton.setEnabled(false);
            plusButton.setEnabled(false);
            recepcionedButton.setEnabled(false);
        } else {
            disabledCover.setVisibility(View.GONE);
            okButton.setEnabled(true);
            koButton.setEnabled(true);
            notPerfectButton.setEnabled(true);
            plusButton.setEnabled(true);
            recepcionedButton.setEnabled(true);
        }

        return vi;
    }
}
