/*
 * Collects one access record (start date, optional end date, a type from a downloaded list,
 * details and phone) and returns it to the caller as an Access under "newAccess" with RESULT_OK.
 * When the "edit" extra is true, the form is prefilled from the "access" extra and keeps its recId
 * and recVersion. Otherwise it proposes today from 00:00:00 to 23:59:59. Access types load in a
 * background task that prefers a fresh download and falls back to stored JSON. The end date may be
 * DateUtils' null date. Tapping it either opens a picker or launches FinalAccessDateDialog, whose
 * ACTION result chooses between changing and deleting it.
 */
package com.alsara.tm.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.dialogs.FinalAccessDateDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.model.Access;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NewAccessActivity extends BaseActivity {
    private ImageView spinnerImage;
    private Spinner typeSpinner;
    private ArrayList<String> typesList;
    private TextView productName;
    private Button buttonStartDate;
    private Button buttonEndDate;
    private Date startDate;
    private Date endDate;
    private EditText accessDetails;
    private EditText accessPhone;
    private Button buttonSave;

    /**
     * Set by showDatePicker just before the dialog opens and read when a date is chosen, so one
     * listener can fill either field and pick start-of-day or end-of-day times.
     */
    private boolean startDateBeingEdited;
    /**
     * Read from the "edit" extra. previousAccess is only dereferenced when this is true.
     */
    private boolean editingPreviousAccess;
    private TextView pageTitle;
    private Access previousAccess;

    /**
     * Request code for FinalAccessDateDialog, matched in onActivityResult.
     */
    static final int REQUEST_FINAL_DATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_access);
        pageTitle = (TextView)findViewById(R.id.title);
        productName = (TextView)findViewById(R.id.product);
        buttonStartDate = (Button)findViewById(R.id.button_start_date);
        buttonEndDate = (Button)findViewById(R.id.button_end_date);
        buttonSave = (Button)findViewById(R.id.button_save);
        typeSpinner = (Spinner)findViewById(R.id.spinner_access_type);
        accessDetails = (EditText)findViewById(R.id.access_details);
        accessPhone = (EditText)findViewById(R.id.access_phone);

        spinnerImage = (ImageView)findViewById(R.id.spinner_acces_type_arrow);

        // add arrow images to the date buttons and scale the type spinner image
        InterfaceUtils iu = new InterfaceUtils();
        iu.addImageToButton(buttonStartDate, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), InterfaceUtils.IMAGE_RIGHT);
        iu.addImageToButton(buttonEndDate, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), InterfaceUtils.IMAGE_RIGHT);
        iu.scaleImageToTextHeight(spinnerImage, ContextCompat.getDrawable(this, R.drawable.icon_add_document), buttonStartDate.getTextSize());

        editingPreviousAccess = getIntent().getBooleanExtra("edit", false);
        // When "edit" is true this extra must hold an Access, since its dates, type, texts and
        // record ids are read without a null check.
        previousAccess = (Access)getIntent().getSerializableExtra("access");

        showPageTitle();
        getProductName();

        if (editingPreviousAccess) {
            startDate = previousAccess.getStartDate();
            endDate = previousAccess.getEndDate();
        } else {
            createProposedDates();
        }

        // Runs after both dates are set because it formats startDate directly.
        fillDates();

        // Asynchronous: the spinner is filled later in onPostExecute, which is also where an
        // edited access gets its previous type selected.
        createTypes();

        if (editingPreviousAccess) {
            fillTextData();
        }

        // keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //force cursor for phone
        accessPhone.requestFocus();

        // start date button onclick listener
        buttonStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startDate,true);
            }
        });

        // end date button onclick listener
        buttonEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // modifyEndDate decides from the current end date whether to pick a date at once
                // or ask first.
                modifyEndDate(endDate);
            }
        });

        // save button onclick listener
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccess();
            }
        });

    }


    private void showPageTitle() {
        pageTitle.setText(editingPreviousAccess ? "EDITAR ACCESO" : "NUEVO ACCESO");

    }

    private void getProductName() {
        productName.setText(getIntent().getStringExtra("productName"));
    }


    /**
     * Reuses one Calendar so both dates fall on the same day. If it is now mid-afternoon, start
     * becomes today at 00:00:00.000 and end today at 23:59:59.000.
     */
    private void createProposedDates() {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTime();

        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        endDate = cal.getTime();
    }

    private void fillDates() {

        // Day and month are zero-padded to two digits and the year has four, with no time part
        // shown.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        buttonStartDate.setText(sdf.format(startDate));

        // The end date can be the null date after a delete or from an access without one, shown as
        // "sin fecha" instead of being formatted.
        if (DateUtils.isNullDate(endDate)) {
            buttonEndDate.setText("sin fecha");
        } else {
            buttonEndDate.setText(sdf.format(endDate));
        }

    }

    private void createTypes() {

        // This string is both the request passed to downloadUrl and the key under which the JSON
        // is saved and later loaded.
        String typesUrl = "tmTiposAcceso";
        DownloadAccessTypes dat = new DownloadAccessTypes();
        dat.executeUI(new String[]{typesUrl});

    }

    private class DownloadAccessTypes extends TaskRunner<String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {

            ServiceHandler sh = new ServiceHandler(NewAccessActivity.this);
            boolean connection = sh.internetConnection();

            String types = null;

            String urlString = params[0];

            if (connection) {

                // Making a request to url and getting response
                types = sh.downloadUrl(urlString);

                if (types != null) {
                    // save json at json directory
                    sh.saveJson(NewAccessActivity.this, urlString, types, "");
                    return types;
                }

            }

            return sh.loadJson(NewAccessActivity.this, urlString, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            ServiceHandler sh = new ServiceHandler(NewAccessActivity.this);

            if (result != null) {
                // A non-null age marks the result as stored data. The age marker is stripped so
                // only the JSON is parsed.
                String localModifiedDate = sh.localDataAge(result);
                if (localModifiedDate != null) {
                    result = sh.removeDate(result);
                }

            }

            JsonHandler jh = new JsonHandler(NewAccessActivity.this);
            typesList = jh.extractAccessTypes(result);

            // When no types can be extracted, the spinner stays empty.
            if (typesList != null) {
                fillTypes();
            }

        }
    }

    private void fillTypes() {
        // Rebuilt from typesList, so the spinner shows types in the order the JSON handler
        // extracted them.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,  R.layout.select_access_type_item, typesList);
        dataAdapter.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        typeSpinner.setAdapter(dataAdapter);

        if (editingPreviousAccess) {
            // Runs only after the adapter is set, because setSelection needs the items to exist.
            int pos = findPreviousAccessType();
            typeSpinner.setSelection(pos);

        }

    }

    /**
     * Case-insensitive match against the stored type. With types [A, B] and a previous type "b",
     * the result is 1. An unknown type falls back to 0, the first entry.
     */
    private int findPreviousAccessType() {

        int pos = 0;

        for (int i = 0; i < typesList.size(); i++) {
            if (typesList.get(i).equalsIgnoreCase(previousAccess.getAccessType())) {
                pos = i;
                break;
            }

        }

        return pos;
    }

    private void fillTextData() {
        accessDetails.setText(previousAccess.getAccessDetails());
        accessPhone.setText(previousAccess.getPhone());

    }

    /**
     * With no end date the picker opens on today. Otherwise a dialog activity asks whether to
     * change or delete it, and its answer arrives in onActivityResult.
     */
    private void modifyEndDate(Date dateEnd) {
        if (DateUtils.isNullDate(dateEnd)) { // set end date
            showDatePicker(new Date(),false);
        } else { // ask whether to change or delete end date
            Intent i = new Intent(NewAccessActivity.this, FinalAccessDateDialog.class);
            startActivityForResult(i, REQUEST_FINAL_DATE);
        }
    }


    /**
     * Month values pass through unchanged, because Calendar and DatePickerDialog both count months
     * from 0.
     */
    private void showDatePicker(Date date, boolean start) {

        startDateBeingEdited = start;

        // Initiating the DatePickerDialog with the given date
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        TMprint.d(NewAccessActivity.this, "TM", "new date: " + year + "/" + monthOfYear + "/" + dayOfMonth);

                        // Starts from the current instant, but year, month, day and all time
                        // fields are overwritten, so the result depends only on the chosen day and
                        // on which date is edited.
                        Calendar cal2 = Calendar.getInstance();
                        cal2.set(Calendar.YEAR, year);
                        cal2.set(Calendar.MONTH, monthOfYear);
                        cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        if (startDateBeingEdited) { // set start date
                            cal2.set(Calendar.HOUR_OF_DAY, 0);
                            cal2.set(Calendar.MINUTE, 00);
                            cal2.set(Calendar.SECOND, 00);
                            cal2.set(Calendar.MILLISECOND, 0);
                        } else { // set end date
                            cal2.set(Calendar.HOUR_OF_DAY, 23);
                            cal2.set(Calendar.MINUTE, 59);
                            cal2.set(Calendar.SECOND, 59);
                            cal2.set(Calendar.MILLISECOND, 0);
                        }

                        Date newDate = cal2.getTime();

                        if (startDateBeingEdited) { // start date
                            startDate = newDate;
                        } else { // end date
                            endDate = newDate;
                        }

                        // Refreshes both button labels so the new date shows at once.
                        fillDates();

                    }
                }, year, month, day);

        // finishedActivity comes from BaseActivity. The dialog is shown only while the activity is
        // still live.
        if (!isFinishing() && !finishedActivity) {
            datePickerDialog.show();
        }

    }

    /**
     * A null end date always passes. Because after is strict, a start and end on the same day
     * (00:00:00 versus 23:59:59) pass too. Only a start later than the end shows the toast and
     * returns false.
     */
    private boolean checkDateCoherence(Date dateIni, Date dateEnd) {

        if (DateUtils.isNullDate(dateEnd)) {
            return true;
        }

        boolean isCoherent = true;

        if (dateIni.after(dateEnd)) {
            isCoherent = false;
            Toast.makeText(this, R.string.endDate_before_startDate, Toast.LENGTH_LONG).show();
        }

        return isCoherent;
    }

    private void addAccess() {

        // A failed date check returns before the type and user data are read, leaving the form
        // open for correction.
        if (!checkDateCoherence(startDate, endDate)) {
            return;
        }

        LoginHandler lh = new LoginHandler(this);
        String userName = lh.getUserName();
        String operadorDesde = lh.getUserIdAxapta();

        // With no types read (none downloaded or stored) nothing is selected and no access is made.
        if (typeSpinner.getSelectedItem() == null) {
            Toast.makeText(this, R.string.error_reading_data, Toast.LENGTH_LONG).show();
            return;
        }
        String type = typeSpinner.getSelectedItem().toString();

        // New accesses carry recId 0 and recVersion 0. Edits reuse the previous access's values.
        long recId = 0;
        int recVersion = 0;

        if (editingPreviousAccess) {
            recId = previousAccess.getRecId();
            recVersion = previousAccess.getRecVersion();
        }

        Access access = new Access(
                startDate,
                endDate,
                type,
                accessDetails.getText().toString(),
                accessPhone.getText().toString(),
                userName,
                operadorDesde,
                recVersion,
                recId
        );

        // The caller reads the record from "newAccess". finish closes the form once the result is
        // set.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("newAccess", access);
        setResult(RESULT_OK, returnIntent);
        finish();




    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FINAL_DATE) {
            if (resultCode ==  RESULT_OK) {
                // A missing ACTION defaults to 0, which reopens the picker on the current end
                // date. Values other than 0 and 1 are ignored.
                int action = data.getIntExtra("ACTION", 0);

                if (action == 0) { // set end date
                    showDatePicker(endDate, false);
                } else if (action == 1) { // delete end date
                    // Replaced by the null date rather than Java null, so fillDates and
                    // checkDateCoherence treat it as "no end date".
                    endDate = DateUtils.nullDate();
                    fillDates();
                }

            }
        }
    }
}
