/*
 * Supplies the pages of a ViewPager, one per Incidence. instantiateItem inflates a page, fills it
 * through createIncidenceText and adds it to the pager; destroyItem removes it again. The page
 * view itself is the key object, which isViewFromObject checks by identity. A subchapter map from
 * the caller turns each incidence's subchapter code into chapter and subchapter labels. The rest
 * of the page shows dates, applicability, the material request and completion state.
 */
package com.alsara.tm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.alsara.tm.R;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Subchapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class IncidencesAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Incidence> mIncidences;
    private HashMap<String, Subchapter> mSubchapters;

    public IncidencesAdapter(Context context, ArrayList<Incidence> incidences,
                             HashMap<String, Subchapter> subchapters) {
        mContext = context;
        mIncidences = incidences;
        mSubchapters = subchapters;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with attachToRoot set to false, so the view can be added explicitly below and
        // returned as this page's key.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.incidence_item,
                collection, false);
        createIncidenceText(layout, mIncidences.get(position), position, mIncidences.size());
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
        // all pages, so edits to the incidence list are redrawn.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mIncidences.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero-based, so position 0 of three incidences gives "INCIDENCIA 1 DE 3".
        return String.format("INCIDENCIA %d DE %d", position + 1, mIncidences.size());
    }

    private void createIncidenceText(ViewGroup layout, Incidence inc, int position, int total)
    {
        // Numero de incidencia
        TextView incNumber = (TextView) layout.findViewById(R.id.incidence_number);
        incNumber.setText(String.format("INCIDENCIA %d DE %d", position + 1, total));
        // Tipo
        TextView incType = (TextView) layout.findViewById(R.id.incidence_type);
        incType.setText(inc.getType());
        // Fecha
        TextView incDate = (TextView) layout.findViewById(R.id.incidence_date);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        String txtDate = format.format(inc.getDate());
        incDate.setText(txtDate);
        // Capitulo y subcapitulo
        Subchapter subchapter = mSubchapters.get(inc.getSubchapter());
        TextView incChapter = (TextView) layout.findViewById(R.id.incidence_chapter);
        TextView incSubchapter = (TextView) layout.findViewById(R.id.incidence_subchapter);
        if ( subchapter != null ) {
            incChapter.setText( subchapter.getChapter() );
            incSubchapter.setText(subchapter.getSubchapter());
        } else if ( inc.getSubchapter().length() > 3 ) {
            incChapter.setText( inc.getSubchapter().substring(0, 2) );
            incSubchapter.setText( inc.getSubchapter().substring(2) );
        } else {
            incChapter.setText("");
            incSubchapter.setText("");
        }
        // Estancia
        TextView incEstancia = (TextView) layout.findViewById(R.id.incidence_estancia);
        incEstancia.setText(inc.getEstancia());
        // Detalles
        TextView incDetails = (TextView) layout.findViewById(R.id.incidence_details);
        incDetails.setText(inc.getDescription());
        // No aplicable
        TextView incApplicable = (TextView) layout.findViewById(R.id.applicable);
        incApplicable.setText(inc.isNotApplicable() ? "NO" : "SÍ" );
        // Razon no aplicable
        TextView incReasonNot = (TextView) layout.findViewById(R.id.reason_not_applicable);
        TextView incDetailsNot = (TextView) layout.findViewById(R.id.details_not_applicable);
        LinearLayout containerReasonNot =
                (LinearLayout) layout.findViewById(R.id.container_reason_not_applicable);
        LinearLayout containerDetailsNot =
                (LinearLayout) layout.findViewById(R.id.container_details_not_applicable);
        // The reason and detail rows are shown only for non-applicable incidences. Otherwise both
        // containers are collapsed with GONE.
        if (inc.isNotApplicable()) {
            // Concatenating with an empty string turns the reason value into text before it is
            // set.
            incReasonNot.setText("" + inc.getReasonNotApplicable());
            containerReasonNot.setVisibility(View.VISIBLE);
            incDetailsNot.setText(inc.getDetailNotApplicable());
            containerDetailsNot.setVisibility(View.VISIBLE);
        } else {
            containerReasonNot.setVisibility(View.GONE);
            containerDetailsNot.setVisibility(View.GONE);
        }
        // Pedido de material
        TextView material = (TextView) layout.findViewById(R.id.material);
        String txtMaterial = inc.isMaterialRequest() ? "PEDIDO" : "NO PEDIDO";
        // When material was requested, the requesting user and request date are appended, giving
        // text like "PEDIDO (user, dd/MM/yyyy)". Otherwise the text stays "NO PEDIDO".
        if (inc.isMaterialRequest()) {
            format = new SimpleDateFormat("dd/MM/yyyy");
            String dateReq = format.format(inc.getDateMaterialRequest());
            txtMaterial = String.format("%s (%s, %s)", txtMaterial,
                    inc.getUserMaterialRequest(), dateReq);
        }
        material.setText(txtMaterial);
        // Solucionado
        TextView incDone = (TextView) layout.findViewById(R.id.done);
        // An incidence counts as done only when its finished date is strictly after this fixed
        // cutoff. A finished date at or before the cutoff means not finished.
        Date limitDate = new Date(-2205000000000L);
        boolean done = inc.getDateFinished().after(limitDate);
        String txtDone = done ? "SÍ" : "NO";
        if (done) {
            format = new SimpleDateFormat("dd/MM/yyyy");
            String dateDone = format.format(inc.getDateFinished());
            txtDone += String.format(" (%s)", dateDone);
        }
        incDone.setText(txtDone);
        // Container incidencia resuelta
        LinearLayout detailsDoneContainer =
                (LinearLayout) layout.findViewById(R.id.details_done_container);
        // The resolution-details block follows the same done flag, and its text is filled in only
        // when the block is visible.
        detailsDoneContainer.setVisibility(done ? View.VISIBLE : View.GONE);
        if (done) {
            TextView detailsDone = (TextView) layout.findViewById(R.id.details_done);
            detailsDone.setText(inc.getFinishedDetails());
        }
    }

}
