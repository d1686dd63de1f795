/*
 * Lets the user set up a new list for a product (date, type and whether it is the first list) and
 * hands it back to the calling activity as a TMList in the result Intent. onCreate reads the
 * product, name and incidence id from the intent and shows today's date. It fills the yes/no
 * spinner, defaulting to "NO", and starts DownloadListTypes. That task fetches the list types or
 * falls back to the stored copy, sorts them and fills the type spinner, picking a default from the
 * product's delivery date. Saving builds the list and runs checkValidList, and only a list that
 * passes is returned with RESULT_OK.
 */
package com.alsara.tm.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.TMList;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NewListActivity extends BaseActivity {

    private TextView productName;
    private Button buttonDate, buttonSave;
    private Spinner typeSpinner, firstListSpinner;
    private ImageView typeSpinnerArrow, firstListSpinnerArrow;
    /**
     * Starts as the current moment and is replaced only by a date the picker accepts; addList
     * copies it into the new TMList.
     */
    private Date listDate;
    /**
     * Null until DownloadListTypes delivers a parsed list, then sorted case-insensitively; spinner
     * positions and selectDefaultType indices refer to this sorted order.
     */
    private ArrayList<String> typesList;
    /**
     * Read without a null check by selectDefaultType and checkValidList, so the "product" extra
     * has to be present.
     */
    private Product product;
    private long incidenceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_list);

        productName = (TextView) findViewById(R.id.product);
        buttonDate = findViewById(R.id.button_date);
        buttonSave = findViewById(R.id.button_save);
        typeSpinner = findViewById(R.id.spinner_list_type);
        firstListSpinner = findViewById(R.id.spinner_first_list);
        typeSpinnerArrow = (ImageView) findViewById(R.id.spinner_list_type_arrow);
        firstListSpinnerArrow = (ImageView) findViewById(R.id.spinner_first_list_arrow);

        InterfaceUtils iu = new InterfaceUtils();
        iu.addImageToButton(buttonDate, ContextCompat.getDrawable(NewListActivity.this, R.drawable.spinner_arrow), InterfaceUtils.IMAGE_RIGHT);
        iu.scaleImageToTextHeight(typeSpinnerArrow, ContextCompat.getDrawable(NewListActivity.this, R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(firstListSpinnerArrow, ContextCompat.getDrawable(NewListActivity.this, R.drawable.spinner_arrow), buttonDate.getTextSize());

        getProduct();
        getProductName();
        getIncidenceId();
        createProposedDate();
        fillDate();
        showFirstListOptions();
        createTypes();

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(listDate, true);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addList();
            }
        });
    }

    private void getProduct() {

        product = (Product) getIntent().getSerializableExtra("product");
    }

    private void getProductName() {

        String name = getIntent().getStringExtra("productName");
        productName.setText(name);
    }

    private void getIncidenceId() {

        // Falls back to 0 when the caller sent no "incidenceId" extra.
        incidenceId = getIntent().getLongExtra("incidenceId", 0);
    }

    private void createProposedDate() {

        // Holds the current date and time; fillDate shows only the day, month and year.
        listDate = new Date();
    }

    private void fillDate() {

        // Two-digit day and month, then a four-digit year, separated by slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        buttonDate.setText(sdf.format(listDate));
    }

    private void showFirstListOptions() {

        ArrayList<String> firstListOptions = new ArrayList<>();
        firstListOptions.add("SÍ");
        firstListOptions.add("NO");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.select_access_type_item, firstListOptions);
        adapter.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        firstListSpinner.setAdapter(adapter);
        // Index 1 is "NO", so a new list is not marked as the first one unless the user picks "SÍ"
        // (index 0).
        firstListSpinner.setSelection(1);
    }

    private void createTypes() {

        DownloadListTypes dlt = new DownloadListTypes();
        // The string reaches doInBackground as params[0] and serves both as the download URL and
        // as the key for the stored copy.
        dlt.executeUI("tmClasificaciones");
    }

    private void fillTypes() {

        // Runs only after typesList is set, because fillTypes is called from onPostExecute once a
        // non-null list has arrived.
        int defaultOption = selectDefaultType();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.select_access_type_item, typesList);
        adapter.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(defaultOption);
    }

    /**
     * Returns the index of the first type matching the product's state, or 0 when none matches.
     * Example: with sorted types ["Lista de incidencias", "Lista Informal", "Mantenimiento stock"]
     * and a delivery date that is null or in the future, the result is 2. With a delivery date in
     * the past it is 0.
     */
    private int selectDefaultType() {

        Date deliveryDate = product.getDeliveryDate();

        for (int i = 0; i < typesList.size(); i++) {
            String type = typesList.get(i);

            // not yet delivered: stock maintenance; already delivered: incidence list
            if (DateUtils.isNullDate(deliveryDate) || deliveryDate.after(new Date())) {

                if (type.equalsIgnoreCase("Mantenimiento stock")) {
                    return i;
                }
            } else if (type.equalsIgnoreCase("Lista de incidencias")) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Opens the picker on the given date; Calendar.MONTH and the dialog's monthOfYear are both
     * zero-based, so the month passes through unchanged.
     */
    private void showDatePicker(Date date, boolean start) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                TMprint.d(NewListActivity.this, "TM", "new date: " + year + "/" + monthOfYear + "/" + dayOfMonth);

                // newCal starts from now, so the chosen day keeps the current time of day and only
                // year, month and day are replaced.
                Calendar newCal = Calendar.getInstance();
                newCal.set(Calendar.YEAR, year);
                newCal.set(Calendar.MONTH, monthOfYear);
                newCal.set(Calendar.DATE, dayOfMonth);
                Date newDate = newCal.getTime();
                // If DateUtils.checkForPastDate accepts the date it becomes listDate and the
                // button text is refreshed; otherwise listDate stays as it was and a toast is
                // shown.
                if (DateUtils.checkForPastDate(newDate)) {
                    listDate = newDate;
                    fillDate();
                } else {
                    showIncorrectDateMessage();
                }
            }
        }, year, month, day);

        // Skips showing the dialog while the activity is finishing or marked finished, since a
        // dialog cannot be attached to a closing window.
        if (!isFinishing() && !finishedActivity)
            datePickerDialog.show();
    }

    private void showIncorrectDateMessage() {

        final Toast toast = Toast.makeText(this, R.string.please_select_past_or_present_date, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showErrorMessage(String text) {

        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void addList() {

        // With no types read (none downloaded or stored) nothing is selected and no list is made.
        if (typeSpinner.getSelectedItem() == null) {
            showErrorMessage(getString(R.string.error_reading_data));
            return;
        }
        String type = typeSpinner.getSelectedItem().toString();
        int numberOne = 0;
        // Position 0 is "SÍ", which maps to numberOne 1; "NO" leaves it at 0.
        if (firstListSpinner.getSelectedItemPosition() == 0) {
            numberOne = 1;
        }

        SharedPreferencesHandler sph = new SharedPreferencesHandler(this);
        int newListNumber = sph.newInternalListNumber();
        // Falls back to 0 when the caller sent no "numericProductId" extra.
        long numericProductId = getIntent().getLongExtra("numericProductId", 0);
        TMList list = new TMList(listDate, newListNumber, type, numberOne, incidenceId, numericProductId);

        String errorMessage = checkValidList(list);
        if (errorMessage != null) {
            // lista no válida
            showErrorMessage(errorMessage);
            return;
        }

        Intent intent = new Intent();
        // The caller reads the new list from the "newList" extra when it gets RESULT_OK.
        intent.putExtra("newList", list);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns null for a valid list, otherwise a message for the toast. Two cases are rejected.
     * The first is choosing "SÍ" when the caller reported through "firstListExists" that a first
     * list already exists. The second is choosing "Lista Informal" (any case) when the delivery
     * date is set and already past.
     */
    private String checkValidList(TMList list) {

        boolean firstListExists = getIntent().getBooleanExtra("firstListExists", false);

        if (firstListExists && list.getNumberOneList() == 1) {
            return "Ya existe una primera lista para esta incidencia";
        }
        if (list.getListType().equalsIgnoreCase("Lista Informal")) {
            Date deliveryDate = product.getDeliveryDate();
            if (!DateUtils.isNullDate(deliveryDate) && deliveryDate.before(new Date())) {
                return "No se puede elegir Lista Informal si el inmueble ya está entregado";
            }
        }

        return null;
    }

    /**
     * Loads the list types off the UI thread. A progress dialog is shown while the work runs and
     * dismissed when the result comes back.
     */
    private class DownloadListTypes extends TaskRunner<String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonStr;

            ServiceHandler sh = new ServiceHandler(NewListActivity.this);

            boolean connection = sh.internetConnection();

            String urlString = params[0];

            // Without a connection, or when the download returns null, control falls through to
            // the stored copy.
            if (connection) {
                // we have an internet connection: overwrite local json with the newly downloaded
                jsonStr = sh.downloadUrl(urlString);
                if (jsonStr != null) {
                    // Stores the fresh JSON under the same URL key that loadJson uses, so a later
                    // offline run can read it.
                    sh.saveJson(NewListActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }
            }
            // we don't have an internet connection or couldn't download the data: use local json
            return sh.loadJson(NewListActivity.this, urlString, "");

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();

            // data fetched!

            ServiceHandler sh = new ServiceHandler(NewListActivity.this);
            // remove the first line with the local date of the data/file
            if (result != null) {
                // A non-null age means the text begins with the date line described above, which
                // is stripped before parsing.
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null)
                    result = sh.removeDate(result);
            }

            JsonHandler jh = new JsonHandler(NewListActivity.this);
            // If parsing yields null, the type spinner stays empty and addList will report a read
            // error instead of building a list.
            typesList = jh.extractListTypes(result);

            if (typesList != null) {
                Collections.sort(typesList, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });

                fillTypes();
            }

        }
    }

}
