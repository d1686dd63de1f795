/*
 * Backs a ListView of customizing checklist items. getCount and getView read the list passed to
 * the constructor. getView fills one row per item with a type label, the item's question, a
 * subtitle, and three groups of ok/ko/plus icons for works, reforms and SAC. Works answers are
 * stored as a date and turned into a state by dateToState. Reform and SAC answers are compared
 * with CustomizingItem constants. Each plus icon lights up when its group has attachments or a
 * comment.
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
import com.alsara.tm.model.CustomizingItem;
import com.alsara.tm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class CustomizingAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Static, so every adapter instance shares one inflater. Each constructor replaces it with the
     * one from its own activity, and getView uses whichever was set last.
     */
    private static LayoutInflater inflater = null;
    /**
     * Kept by reference rather than copied, so changes the caller makes to this list appear on the
     * next getCount or getView call.
     */
    private ArrayList<CustomizingItem> items;

    public CustomizingAdapter(Activity a, ArrayList<CustomizingItem> data) {
        activity = a;
        items = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself, not the CustomizingItem, so callers of getItem get an Integer.
     * getItemId also uses the position as the id.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // Reuses the recycled row when the ListView passes one. A recycled row keeps whatever the
        // previous item set, so every view below is assigned in both branches of each condition.
        if(convertView == null) {
            // Inflated without a parent, so the ListView does not supply layout params for the
            // row's root.
            vi = inflater.inflate(R.layout.customizing_item, null);
        }

        CustomizingItem theItem = items.get(position);

        // Item type
        TextView itemType = (TextView)vi.findViewById(R.id.itemType);
        TextView tvDependenceId = (TextView)vi.findViewById(R.id.tvDependenceId);
        TextView itemSubTitle = (TextView)vi.findViewById(R.id.itemSubtitle);
        String description = theItem.getDescription();
        // An empty description is shown as the fixed placeholder text rather than a blank
        // subtitle.
        if ( description.isEmpty() )
            description = "Sin descripción";
        // Hidden first so a recycled row never shows the previous item's dependence id. It is made
        // visible again only for reform items that have a non-empty id.
        tvDependenceId.setVisibility(View.GONE);
        String txt = "";
        if ( theItem.isReformItem() ) {
            txt = "REFORMA";
            // Dependencia
            String dependenceId = theItem.getDependenciaId();
            if ( dependenceId != null && !dependenceId.isEmpty() ) {
                tvDependenceId.setText(dependenceId);
                tvDependenceId.setVisibility(View.VISIBLE);
            }
            itemSubTitle.setText( description );
        } else {
            txt = "PERSONALIZACIÓN";
            // Id de respuesta
            String responseId = theItem.getRespuestaId();
            // For customizations the response id is prefixed to the description, e.g. id "R7" and
            // description "Pintura" give "R7 - Pintura". Without an id, only the description is
            // shown.
            if ( responseId != null && !responseId.isEmpty() ) {
                String finalText = responseId + " - " + description;
                itemSubTitle.setText(finalText);
            } else {
                itemSubTitle.setText(description);
            }
        }
        itemType.setText(txt);

        // Pregunta
        TextView itemName = (TextView)vi.findViewById(R.id.itemName);
        itemName.setText(theItem.getQuestion());

        // Works button
        ImageButton okButton = (ImageButton)vi.findViewById(R.id.ok_button_works);
        // State 2 lights the ok icon, state 1 lights the ko icon, and state 0 leaves both icons
        // off.
        if(dateToState( theItem.getAnswerWorks() ) == 2) {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }
        ImageButton koButton = (ImageButton)vi.findViewById(R.id.ko_button_works);
        if(dateToState( theItem.getAnswerWorks() ) == 1) {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }
        ImageButton plusButton = (ImageButton)vi.findViewById(R.id.plus_button_works);
        boolean plus = false;
        // The plus icon is lit if any of three checks holds, tried in order: server file ids,
        // local photos, or a works comment longer than one character. A one-character comment on
        // its own therefore leaves the icon off.
        if ( theItem.getFilesId() != null && theItem.getFilesId().size() > 0 ) {
            plus = true;
        }
        else if ( theItem.getLocalPhotos() != null && theItem.getLocalPhotos().size() > 0 ) {
            plus = true;
        }
        else if ( theItem.getCommentWorks().length() > 1 ) {
            plus = true;
        }
        if ( plus ) {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_on));
        } else {
            plusButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_off));
        }

        // Reforms button
        ImageButton okButtonRef = (ImageButton)vi.findViewById(R.id.ok_button_reforms);
        // Any value other than CUSTOMIZING_OK or CUSTOMIZING_KO leaves both reform icons off. The
        // SAC block below follows the same rule.
        if ( theItem.getAnswerReformsEnum() == CustomizingItem.CUSTOMIZING_OK) {
            okButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }
        ImageButton koButtonRef = (ImageButton)vi.findViewById(R.id.ko_button_reforms);
        if ( theItem.getAnswerReformsEnum() == CustomizingItem.CUSTOMIZING_KO) {
            koButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }
        ImageButton plusButtonRef = (ImageButton)vi.findViewById(R.id.plus_button_reforms);
        boolean plusReforms = false;
        // Same three-step rule as the works plus icon, applied to the audit file ids, the audit
        // photos and the reforms comment.
        if ( theItem.getFilesIdAudit() != null && theItem.getFilesIdAudit().size() > 0 ) {
            plusReforms = true;
        }
        else if ( theItem.getLocalPhotosAudit() != null && theItem.getLocalPhotosAudit().size() > 0 ) {
            plusReforms = true;
        }
        else if ( theItem.getCommentReforms().length() > 1 ) {
            plusReforms = true;
        }
        if ( plusReforms ) {
            plusButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_on));
        } else {
            plusButtonRef.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_off));
        }

        // SAC button
        ImageButton okButtonSac = (ImageButton)vi.findViewById(R.id.ok_button_sac);
        if ( theItem.getAnswerSacEnum() == CustomizingItem.CUSTOMIZING_OK) {
            okButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_on));
        } else {
            okButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ok_off));
        }
        ImageButton koButtonSac = (ImageButton)vi.findViewById(R.id.ko_button_sac);
        if ( theItem.getAnswerSacEnum() == CustomizingItem.CUSTOMIZING_KO) {
            koButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_on));
        } else {
            koButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ko_off));
        }
        ImageButton plusButtonSac = (ImageButton)vi.findViewById(R.id.plus_button_sac);
        boolean plusSac = false;
        // Same rule again, applied to the SAC file ids, SAC photos and SAC comment.
        if ( theItem.getFilesIdSac() != null && theItem.getFilesIdSac().size() > 0 ) {
            plusSac = true;
        }
        else if ( theItem.getLocalPhotosSac() != null && theItem.getLocalPhotosSac().size() > 0 ) {
            plusSac = true;
        }
        else if ( theItem.getCommentSAC().length() > 1 ) {
            plusSac = true;
        }
        if ( plusSac ) {
            plusButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_on));
        } else {
            plusButtonSac.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.plus_off));
        }

        return vi;
    }

    /**
     * Maps an answer date to 1, 0 or 2 using DateUtils. The null-date check runs first, so a date
     * that both helpers accept yields 1.
     */
    private int dateToState(Date date)
    {
        boolean nullDate = DateUtils.isNullDate(date);
        boolean emptyDate = DateUtils.isEmptyDate(date);

        if ( nullDate )
        {
            return 1;
        }
        else if ( emptyDate )
        {
            return 0;
        }
        else
        {
            return 2;
        }
    }

}
