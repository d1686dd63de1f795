/*
 * Row for one ChecklistItem inside a ChecklistRVHeader section of a FlexibleAdapter list. Binding
 * shows either the question or the room id, lights the OK, KO or N/A button that matches the
 * stored answer, lights the plus button when the item has files, photos or log text, and shows a
 * marker for previous incidences. Each button press hands the model to a ChecklistItemListener;
 * the row itself never changes the model, so any new answer has to come from the listener.
 */
package com.alsara.tm.model;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsara.tm.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class ChecklistRVItem extends AbstractSectionableItem<ChecklistRVItem.ChecklistItemViewHolder, ChecklistRVHeader> {

    private ChecklistItem model;
    private boolean showPerRoom;
    private ChecklistItemListener listener;

    public ChecklistRVItem(ChecklistItem model, boolean showPerRoom, ChecklistItemListener listener, ChecklistRVHeader header) {
        super(header);
        this.model = model;
        this.showPerRoom = showPerRoom;
        this.listener = listener;
        setHeader(header);
    }

    /**
     * Two rows are equal when their models share a questionRecId, even if other fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ChecklistRVItem) {
            ChecklistRVItem inItem = (ChecklistRVItem) o;
            return this.model.getQuestionRecId() == inItem.getModel().getQuestionRecId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return model.hashCode();
    }

    public ChecklistItem getModel() {
        return model;
    }

    public void setModel(ChecklistItem model) {
        this.model = model;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.checklist_item;
    }

    @Override
    public ChecklistItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ChecklistItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, ChecklistItemViewHolder holder, int position, List payloads) {
        // With showPerRoom the row shows the question text; otherwise it shows the model's room
        // id.
        holder.itemName.setText(showPerRoom?model.getQuestion():model.getRoomId());
        // Each of the three buttons is lit only when the answer equals its code, so at most one is
        // lit and an EMPTY answer lights none.
        if (model.getAnswer()==ChecklistItem.CHECKLIST_OK) {
            holder.okButton.setImageResource(R.drawable.ok_on);
        } else {
            holder.okButton.setImageResource(R.drawable.ok_off);
        }
        // Listeners are reattached on every bind and capture this row's model, so a recycled
        // holder reports the item it now shows.
        holder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOkPressed(model);
            }
        });
        if (model.getAnswer()==ChecklistItem.CHECKLIST_KO) {
            holder.koButton.setImageResource(R.drawable.ko_on);
        } else {
            holder.koButton.setImageResource(R.drawable.ko_off);
        }
        holder.koButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onKoPressed(model);
            }
        });
        if (model.getAnswer()==ChecklistItem.CHECKLIST_NA) {
            holder.naButton.setImageResource(R.drawable.na_on);
        } else {
            holder.naButton.setImageResource(R.drawable.na_off);
        }
        holder.naButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNaPressed(model);
            }
        });

        // The first matching test wins: server file ids, then local photos, then log text. A log
        // or addToLog must be longer than one character, so a log of "x" with an empty addToLog
        // leaves the button off.
        boolean plused = false;
        if (model.getFilesId()!=null && model.getFilesId().size()>0) {
            plused = true;
        } else if (model.getLocalPhotos()!=null && model.getLocalPhotos().size()>0){
            plused = true;
        } else if (model.getLog().length()>1 || model.getAddToLog().length()>1) {
            plused = true;
        }
        if (plused) {
            holder.plusButton.setImageResource(R.drawable.plus_on);
        } else {
            holder.plusButton.setImageResource(R.drawable.plus_off);
        }

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlusPressed(model);
            }
        });

        // INVISIBLE rather than GONE keeps the marker's space, so the row layout stays the same
        // with or without incidences.
        boolean showIncidence = (model.getPreviousIncidences() != 0);
        if (showIncidence) {
            holder.previousIncidenceImage.setVisibility(View.VISIBLE);
        } else {
            holder.previousIncidenceImage.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Looks up the row's views once per inflated layout, so bind only sets their content.
     */
    static class ChecklistItemViewHolder extends FlexibleViewHolder {

        TextView itemName;
        TextView itemSubTitle;

        ImageButton okButton;
        ImageButton koButton;
        ImageButton naButton;
        ImageButton plusButton;
        ImageView previousIncidenceImage;

        ChecklistItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            itemName = (TextView) view.findViewById(R.id.itemName);
            itemSubTitle = (TextView) view.findViewById(R.id.itemSubtitle);
            okButton = (ImageButton) view.findViewById(R.id.ok_button);
            koButton = (ImageButton) view.findViewById(R.id.ko_button);
            naButton = (ImageButton) view.findViewById(R.id.na_button);
            plusButton = (ImageButton) view.findViewById(R.id.plus_button);
            previousIncidenceImage = (ImageView) view.findViewById(R.id.previousIncidenceImage);
        }
    }

    /**
     * Each callback receives the model of the pressed row.
     */
    public interface ChecklistItemListener {
        void onOkPressed(ChecklistItem item);
        void onKoPressed(ChecklistItem item);
        void onNaPressed(ChecklistItem item);
        void onPlusPressed(ChecklistItem item);
    }

}
