/*
 * Expandable header row of a FlexibleAdapter checklist whose sub-items are ChecklistRVItem rows.
 * On bind it shows its name and totals taken from the children's answers: the OK count, the KO
 * count, answered over total, and how many children carry previous incidences. With showPerRoom it
 * also offers an N/A button, lit only when every child is N/A, that reports presses to a
 * ChecklistHeaderListener; otherwise that button is hidden. Headers are identified by name alone.
 */
package com.alsara.tm.model;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alsara.tm.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

public class ChecklistRVHeader extends AbstractExpandableHeaderItem<ChecklistRVHeader.ExpandableHeaderViewHolder, ChecklistRVItem> {

    public long minPreguntaId;
    private String name;
    private ChecklistHeaderListener listener;
    private boolean showPerRoom;

    /**
     * Headers start collapsed; showPerRoom is fixed here and decides at bind time whether the N/A
     * button is offered.
     */
    public ChecklistRVHeader(String name, boolean showPerRoom, ChecklistHeaderListener listener) {
        setExpanded(false);
        this.name = name;
        this.listener = listener;
        this.showPerRoom = showPerRoom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Equality and hashCode both use only the name, so two headers with the same name are
     * interchangeable; a null name makes both throw.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ChecklistRVHeader) {
            ChecklistRVHeader inHeader = (ChecklistRVHeader) o;
            return this.name.equals(inHeader.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Mandatory!
     */
    @Override
    public int getLayoutRes() {
        return R.layout.checklist_header_item;
    }

    @Override
    public ExpandableHeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ExpandableHeaderViewHolder(view, adapter);
    }

    /**
     * True only when the sub-item list exists and every child's answer is N/A. A null list gives
     * false, but an empty list gives true because 0 equals 0; with 3 children of which 2 are N/A
     * it returns false.
     */
    public boolean isNaEnabled() {
        int count=0;
        List<ChecklistRVItem> childs = getSubItems();
        if (childs == null) return false;
        // if all childs are na, return true
        for (ChecklistRVItem child: childs) {
            if (child.getModel().getAnswer()==ChecklistItem.CHECKLIST_NA) count++;
        }
        return (count==childs.size());
    }

    /**
     * Binds the header name, the N/A button and the answer statistics of the children.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter,
                               ExpandableHeaderViewHolder holder,
                               int position,
                               List<Object> payloads) {
        holder.itemName.setText(name);

        // The listener is set on every bind because holders are recycled and may have been bound
        // to another header.
        if (showPerRoom) {
            if (isNaEnabled()) {
                holder.naButton.setImageResource(R.drawable.na_on);
            } else {
                holder.naButton.setImageResource(R.drawable.na_off);
            }
            holder.naButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHeaderNaPressed(ChecklistRVHeader.this);
                }
            });
        } else {
            // Clearing the listener stops a recycled holder from reporting presses for a header
            // that offers no N/A action.
            holder.naButton.setVisibility(View.INVISIBLE);
            holder.naButton.setOnClickListener(null);
        }

        List<ChecklistRVItem> childs = getSubItems();
        if (childs!=null) {
            int ok = 0;
            int error = 0;
            int selections = 0;
            int incidences = 0;
            // Worked example: children answered OK, KO, N/A and empty give ok 1, error 1 and
            // selections 3, shown as 3/4; N/A counts as a selection but is in neither the OK nor
            // the KO total.
            for (int i = 0; i < childs.size(); i++) {
                ChecklistItem model = childs.get(i).getModel();
                int response = model.getAnswer();
                switch (response) {
                    case ChecklistItem.CHECKLIST_EMPTY:
                        break;
                    case ChecklistItem.CHECKLIST_KO:
                        error++;
                        break;
                    case ChecklistItem.CHECKLIST_OK:
                        ok++;
                        break;
                    case ChecklistItem.CHECKLIST_NA:
                        break;
                }
                // Incidences are counted per child regardless of its current answer.
                if (model.getPreviousIncidences()>0) {
                    incidences++;
                }
                if (model.getAnswer() != ChecklistItem.CHECKLIST_EMPTY) {
                    selections++;
                }
            }

            String selString = selections + "/" + childs.size();

            holder.childsError.setText(String.valueOf(error));
            holder.childsOk.setText(String.valueOf(ok));
            holder.childsStats.setText(selString);
            // The incidence block is removed with GONE when there are none, so it takes no space.
            if (incidences > 0) {
                holder.lyIncidence.setVisibility(View.VISIBLE);
                holder.childsIncidence.setText(String.valueOf(incidences));
            } else {
                holder.childsIncidence.setText("");
                holder.lyIncidence.setVisibility(View.GONE);
            }
        } else {
            // Without a sub-item list the totals show dashes instead of zeros.
            holder.childsError.setText("-");
            holder.childsOk.setText("-");
            holder.lyIncidence.setVisibility(View.GONE);
            holder.childsStats.setText("-/-");
        }
    }

    @Override
    public String toString() {
        // Includes the sub-item list, which prints each child through its own toString.
        return "ExpandableHeaderItem[" + super.toString() + "//SubItems" + mSubItems + "]";
    }

    /**
     * Receives the header whose N/A button was pressed, giving access to its children through
     * getSubItems.
     */
    public interface ChecklistHeaderListener {
        void onHeaderNaPressed(ChecklistRVHeader item);
    }

    /**
     * Caches the header's views once per inflated layout. A click on the name or on the selection
     * totals toggles expansion, and setFullSpan makes the header take the whole row in
     * multi-column layouts.
     */
    static class ExpandableHeaderViewHolder extends ExpandableViewHolder {

        TextView itemName;
        ImageButton naButton;
        TextView childsStats;
        TextView childsOk;
        TextView childsError;
        TextView childsIncidence;
        View lyIncidence;

        ExpandableHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            itemName = (TextView) view.findViewById(R.id.itemName);
            naButton = (ImageButton) view.findViewById(R.id.na_button);
            childsStats = (TextView) view.findViewById(R.id.childs_selection_stats);
            childsOk = (TextView) view.findViewById(R.id.childs_ok_stats);
            childsError = (TextView) view.findViewById(R.id.childs_error_stats);
            childsIncidence = (TextView) view.findViewById(R.id.childs_incidences_stats);
            lyIncidence = view.findViewById(R.id.lyIncidenciasCount);
            setFullSpan(true);
            itemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpansion();
                }
            });
            childsStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpansion();
                }
            });
        }

        /**
         * Click expands and long click collapses the header.
         */
        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return true;
        }

        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }

        /**
         * These three overrides only delegate to the library and keep its default behaviour.
         */
        @Override
        protected void toggleExpansion() {
            super.toggleExpansion();
        }

        @Override
        protected void expandView(int position) {
            super.expandView(position);
        }

        @Override
        protected void collapseView(int position) {
            super.collapseView(position);
        }
    }
}
