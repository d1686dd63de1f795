package com.alsara.tm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.alsara.tm.R;
import com.alsara.tm.adapters.IncidencesAdapter;
import com.alsara.tm.dialogs.EditIncidenceDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.Subchapter;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity to show the list of incidences
 * The URL is created using the product ID
 */
public class IncidencesActivity extends TMActivity {

    private HashMap<String, Subchapter> chaptersList;
    private ArrayList<Incidence> incidenceList;
    private String incidenceJsonStr;
    private ArrayList<Incidence> filteredList;
    private ViewPager viewPager;

    private TextView offLineMessage;
    private TextView productName;
    private TextView productDeliveryDate;
    private TextView productSpecialConditions;

    private Button buttonShowAll;
    private Button buttonShowOnly;
    private Button buttonAccess;
    private Button buttonNew;
    private Button buttonEdit;

    private long incidenceId;
    private boolean offLine = false;
    private boolean onlyPending = true;

    private Product product;

    private ArrayList<Long> incidencesAlreadyUploaded;
    private ArrayList<String> localPhotosAlreadyUploaded;
    private boolean isUploading = false;

    /**
     * Each code routes its own result in onActivityResult.
     */
    private static int REQUEST_NEW_INCIDENCE = 1;
    private static int REQUEST_EDIT_INCIDENCE = 2;
    private static int REQUEST_MODIFY_INCIDENCE_FIELDS = 3;
    private static int REQUEST_INCIDENCE_DOCUMENTS = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidences);

        productName = (TextView) findViewById(R.id.product);
        productDeliveryDate = (TextView) findViewById(R.id.product_delivery);
        productSpecialConditions = (TextView) findViewById(R.id.product_special_conditions);
        offLineMessage = (TextView) findViewById(R.id.off_line);
        buttonShowAll = (Button) findViewById(R.id.button_show_all);
        buttonShowOnly = (Button) findViewById(R.id.button_show_only);
        buttonAccess = (Button) findViewById(R.id.button_access);
        buttonNew = (Button) findViewById(R.id.button_new);
        buttonEdit = (Button) findViewById(R.id.button_edit);

        // Inicializar variables donde se almacenaran nombres de las fotos y id de incidencia con fotos ya subidas
        this.localPhotosAlreadyUploaded = new ArrayList<String>();
        this.incidencesAlreadyUploaded = new ArrayList<Long>();

        // getProduct must run first, since showProductData reads the product from the intent extra
        // "product".
        getProduct();
        showProductData();
        getProductName();
        getChapters();

        buttonShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFilter(false);
            }
        });

        buttonShowOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFilter(true);
            }
        });

        buttonAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccess();
            }
        });

        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewIncidence();
            }
        });

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditIncidenceDialog();
            }
        });
    }

    private void getProduct()
    {
        product = (Product) getIntent().getSerializableExtra("product");
    }

    private void showProductData() {
        // Use the product passed as parameter to display the product data (delivery date and special conditions)
        Date date = product.getDeliveryDate();
        String dateTxt;
        // A null-marked date shows "NO". Any other date is shown as dd/MM/yyyy.
        if (DateUtils.isNullDate(date)) {
            dateTxt = "NO";
        } else {
            dateTxt = new SimpleDateFormat("dd/MM/yyyy").format(product.getDeliveryDate());
        }
        String finalDateTxt = "Entrega: " + dateTxt;
        productDeliveryDate.setText(finalDateTxt);

        String conditions = "Ninguna";
        // Non-zero means the condition applies. Both set shows "Venta+Equip."; for example,
        // equipment 1 and sale 0 shows "Equipamiento".
        if (product.getEquipmentSpecialConditions() != 0 && product.getSpecialConditions() != 0) {
            conditions = "Venta+Equip.";
        } else if (product.getEquipmentSpecialConditions() != 0) {
            conditions = "Equipamiento";
        } else if (product.getSpecialConditions() != 0) {
            conditions = "Venta";
        }
        String conditionsTxt = "Conds. esp.: " + conditions;
        productSpecialConditions.setText(conditionsTxt);
    }

    private void getProductName()
    {
        productName.setText(getIntent().getStringExtra("productName"));
    }

    private void getChapters()
    {
        // Loading is a chain: chapters first, then the incidence number, then the incidences list.
        // Each step starts from the previous step's onPostExecute, so a failed step stops
        // everything after it.
        new DownloadChapters().executeUI("tmCapituloSubcapitulo");
    }

    private void getIncidenceNumber() {
        // Defaults to 0 when the extra is missing.
        long numericProductId = getIntent().getLongExtra("numericProductId", 0);

        String url = "tmSacIncidencias?itemid=" + numericProductId;
        new DownloadIncidenceNumber().executeUI(url, getUserName(), getUserPassword(), numericProductId + "");
    }

    private void getIncidences()
    {
        String url = createUrl();
        new DownloadIncidences().executeUI(url);
    }

    private String createUrl()
    {
        long numericProductId = getIntent().getLongExtra("numericProductId", 0);
        return "tmSacIncidenciasDetalles?itemid=" + numericProductId;
    }

    private void showIncidences()
    {
        filteredList = filterIncidences(incidenceList);
        // Edit is disabled on an empty list, since the edit dialog acts on the current pager item.
        buttonEdit.setEnabled(filteredList.size() > 0);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // A new adapter is set on each call, which resets the pager.
        viewPager.setAdapter(new IncidencesAdapter(this, filteredList, chaptersList));
    }

    private void goToNewIncidenceIfNeeded() {
        // Retrieve the info to check if we need to create a new incidence or not
        boolean goToNewCustomizingIncidence = getIntent().getBooleanExtra("newCustomizingIncidence", false);

        if (goToNewCustomizingIncidence) {
            // Open NewIncidence activity
            goToNewIncidence();
        }
    }


    private void changeFilter(boolean filter)
    {
        // Nothing is redrawn when the chosen filter is already active.
        if(onlyPending != filter)
        {
            onlyPending = filter;
            // The selected filter button is red and the other is grey.
            buttonShowAll.setBackgroundResource(filter ? R.drawable.grey_button_selector : R.drawable.red_button_selector);
            buttonShowOnly.setBackgroundResource(onlyPending ? R.drawable.red_button_selector : R.drawable.grey_button_selector);
            showIncidences();
        }
    }

    private ArrayList<Incidence> filterIncidences(ArrayList<Incidence> allIncidences)
    {
        ArrayList<Incidence> toShow = new ArrayList<>();
        // Incidences whose finish date is later than this fixed instant count as finished. A
        // finish date at or before it counts as not finished yet.
        Date limitDate = new Date(-2205000000000L);

        if (allIncidences == null)
        {
            return toShow;
        }

        // Remove incidences already finished, marked as Just Observations or N/A incidences.
        for (int i = 0; i < allIncidences.size(); i++)
        {
            Incidence inc = allIncidences.get(i);

            // An incidence also counts as done when it is marked as just observations (non-zero)
            // or as not applicable, even without a finish date.
            boolean done = inc.getDateFinished().after(limitDate) || inc.getJustObservations() != 0 || inc.isNotApplicable();
            // With onlyPending false every incidence is kept in its original order, so filtered
            // and full positions are the same.
            if (!onlyPending || !done)
            {
                toShow.add(inc);
            }
        }

        return toShow;
    }

    /**
     * Maps a pager position in filteredList to the index of the same incidence in incidenceList,
     * matching on recId. Callers use the result directly as a list index.
     */
    private int findFilteredIncidencePosition(int position)
    {
        // Use only if onlyPending is activated
        if (!onlyPending)
            return position;

        // The incidence to find in the full list
        Incidence filtInc = filteredList.get(position);

        // Linear search. The first incidence with an equal recId wins, so duplicate recIds map to
        // the first one.
        for (int i = 0; i < incidenceList.size(); i++)
        {
            Incidence inc = incidenceList.get(i);
            if (inc.getRecId() == filtInc.getRecId())
                return i;     // ID found, return its position
        }

        // No incidence in the full list has that recId.
        return -1;
    }

    private void goToAccess() {
        Intent newIntent = new Intent(this, AccessActivity.class);
        newIntent.putExtra("productName", getIntent().getStringExtra("productName"));
        newIntent.putExtra("numericProductId", getIntent().getLongExtra("numericProductId", 0));
        startActivity(newIntent);
    }

    private void goToNewIncidence() {
        Intent newIntent = new Intent(this, NewIncidenceActivity.class);
        newIntent.putExtra("productName", getIntent().getStringExtra("productName"));
        newIntent.putExtra("numericProductId", getIntent().getLongExtra("numericProductId", 0));
        // incidenceId is set by DownloadIncidenceNumber. Before that it is 0.
        newIntent.putExtra("incidenceId", incidenceId);
        newIntent.putExtra("chaptersList", chaptersList);
        newIntent.putExtra("product", product);
        startActivityForResult(newIntent, REQUEST_NEW_INCIDENCE);
    }

    private void goToEditIncidence(Incidence incidence, boolean markAsFinished, boolean fullAccess) {
        Intent newIntent = new Intent(this, CreateIncidenceActivity.class);
        newIntent.putExtra("productName", getIntent().getStringExtra("productName"));
        newIntent.putExtra("incidenceId", incidenceId);
        newIntent.putExtra("listNumber", incidence.getListNumber());
        newIntent.putExtra("chaptersList", chaptersList);
        newIntent.putExtra("incidenceToEdit", incidence);
        newIntent.putExtra("markAsFinished", markAsFinished);
        newIntent.putExtra("fullAccess", fullAccess);
        startActivityForResult(newIntent, REQUEST_MODIFY_INCIDENCE_FIELDS);
    }

    private void goToIncidenceDocuments(Incidence incidence) {
        Intent newIntent = new Intent(this, DetailChecklistActivity.class);
        newIntent.putExtra("productName", getIntent().getStringExtra("productName"));
        newIntent.putExtra("incidenceId", incidenceId);
        newIntent.putExtra("listNumber", incidence.getListNumber());
        newIntent.putExtra("chaptersList", chaptersList);
        newIntent.putExtra("theProductId", product.getId());
        newIntent.putExtra("incidence", incidence);
        newIntent.putExtra("windowType", DetailChecklistActivity.WINDOW_INCIDENCES);
        newIntent.putExtra("jsonStr", "");
        startActivityForResult(newIntent, REQUEST_INCIDENCE_DOCUMENTS);
    }

    private void showEditIncidenceDialog() {
        Intent intent = new Intent(this, EditIncidenceDialog.class);
        startActivityForResult(intent, REQUEST_EDIT_INCIDENCE);
    }

    private void showLocalDataMessage(String time)
    {
        String message;
        // The wording depends on isUploading, which DownloadChapters sets.
        if (isUploading)
        {
            message = "Enviando, trabajando con datos almacenados hace " + time;
        }
        else
            {
            message = "OFF-LINE, trabajando con datos almacenados hace " + time;
        }
        offLineMessage.setText(message);
        offLineMessage.setVisibility(View.VISIBLE);
    }

    private void showErrorReadingData()
    {
        offLineMessage.setText(R.string.error_reading_data);
        offLineMessage.setVisibility(View.VISIBLE);
    }

    private void hideLocalDataMessage()
    {
        offLineMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check if the request code is the one passed for a new incidence (REQUEST_NEW_INCIDENCE)
        if (requestCode == REQUEST_NEW_INCIDENCE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Incidence newIncidence = (Incidence) data.getSerializableExtra("newIncidence");

                // Append the new incidence to our incidences list, an empty one if it never loaded
                if (incidenceList == null) incidenceList = new ArrayList<>();
                incidenceList.add(newIncidence);
                // After insertion, filter the list again so that the pager shows the new incidence
                showIncidences();

                // Save the incidence in the local JSON and upload the incidence to the server
                saveIncidence(newIncidence);
            }
        } else if (requestCode == REQUEST_EDIT_INCIDENCE)
        {
            if (resultCode == Activity.RESULT_OK) {
                boolean documents = data.getBooleanExtra("DOCUMENTS", false);
                boolean finished = data.getBooleanExtra("FINISHED", false);
                int position = viewPager.getCurrentItem();
                // The current pager item is taken as the incidence the dialog acted on.
                int globalPosition = findFilteredIncidencePosition(position);

                // Documents takes precedence over finished when both flags are set.
                if (documents) {
                    goToIncidenceDocuments(incidenceList.get(globalPosition));
                } else if (finished) {
                    // Marking as finished is open to every user. The rights only decide
                    // fullAccess, and no message is shown.
                    if (checkUserRights(incidenceList.get(globalPosition), false)) {
                        goToEditIncidence(incidenceList.get(globalPosition), true, true);
                    } else {
                        goToEditIncidence(incidenceList.get(globalPosition), true, false);
                    }
                } else {
                    // A plain edit needs rights. Without them a toast is shown and nothing opens.
                    if (checkUserRights(incidenceList.get(globalPosition), true)) {
                        goToEditIncidence(incidenceList.get(globalPosition), false, true);
                    }
                }
            }
        } else if (requestCode == REQUEST_MODIFY_INCIDENCE_FIELDS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The pager is expected to still show the incidence that was opened for editing.
                // Both lists are updated at their own positions.
                int position = viewPager.getCurrentItem();
                int globalPosition = findFilteredIncidencePosition(position);

                Incidence updatedIncidence = (Incidence) data.getSerializableExtra("newIncidence");
                replaceUpdatedIncidence(globalPosition, updatedIncidence);
                // filteredList holds its own references, so replacing the entry in incidenceList
                // alone would leave the pager showing the old object.
                filteredList.set(position, updatedIncidence);
                viewPager.getAdapter().notifyDataSetChanged();

                // The local JSON is rewritten before the upload task starts. The two run as
                // separate tasks.
                updateLocalJsonWithUpdatedIncidence(globalPosition);
                uploadIncidence(updatedIncidence);
            }
        } else if (requestCode == REQUEST_INCIDENCE_DOCUMENTS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                int position = viewPager.getCurrentItem();
                int globalPosition = findFilteredIncidencePosition(position);

                Incidence updatedIncidence = (Incidence) data.getSerializableExtra("newIncidence");
                replaceUpdatedIncidence(globalPosition, updatedIncidence);
                // The pager shows filteredList, which holds its own references.
                filteredList.set(position, updatedIncidence);
                viewPager.getAdapter().notifyDataSetChanged();

                updateLocalJsonWithUpdatedIncidence(globalPosition);
                uploadIncidenceAndDocuments(updatedIncidence);
            }
        }
    }


    /**
     * Checks if the user has rights to modify a certain incidence
     * The rights depends on the user type (supervisor, has permission to edit all incidences or is creator of the incidence)
     * Only returns true if the user has the appropriate rights to edit this incidence
     * @param incidence: incidence to check
     * @param showMessage: We send this to indicate that the message should me shown if the user does not have the needed rights
     * @return: true if the user has the required rights, false otherwise
     */
    private boolean checkUserRights(Incidence incidence, boolean showMessage)
    {
        LoginHandler lh = new LoginHandler(this);
        int SACSupervisor = lh.getSACSupervisor();
        int SACEditIncidences = lh.getSACEditarIncidencias();
        String userIdAxapta = lh.getUserIdAxapta();
        String createdBy = incidence.getCreatedBy();

        boolean hasRights = true;
        // Rights are granted when the user is a supervisor, may edit all incidences, or created
        // this incidence. The creator comparison ignores case.
        if (SACSupervisor == 0 && SACEditIncidences == 0 && !userIdAxapta.equalsIgnoreCase(createdBy))
        {
            // Not allowed to modify
            hasRights = false;
            if (showMessage)
                Toast.makeText(this, "No dispone de permisos para modificar esta incidencia", Toast.LENGTH_LONG).show();
        }

        return hasRights;
    }

    private Incidence updateFinishedIncidence(int globalPosition, String comment)
    {
        Incidence incidence = incidenceList.get(globalPosition);
        incidence.setDateFinished(new Date());
        incidence.setFinishedDetails(comment);

        // Sort our list by date, newest first (after this operation we should call notifyDataSetChanged() on our adapter)
        Collections.sort(incidenceList, new Comparator<Incidence>() {
            @Override
            public int compare(Incidence i1, Incidence i2) {
                return i2.getDate().compareTo(i1.getDate());
            }
        });

        return incidence;
    }

    private void replaceUpdatedIncidence(int globalPosition, Incidence updatedIncidence)
    {
        incidenceList.set(globalPosition, updatedIncidence);
    }

    private void updateLocalJsonWithUpdatedIncidence(int globalPosition)
    {
        new GenerateJsonIncidencesAsync().executeUI(globalPosition);
    }
    
    private void saveIncidence(Incidence incidence)
    {
        // Add the incidence to the local json
        rewriteLocalIncidenceJsonAddingIncidence(incidence);

        // Send an http request to upload the incidence
        uploadIncidence(incidence);
    }
    
    private void rewriteLocalIncidenceJsonAddingIncidence(Incidence incidence)
    {
        new AddIncidenciaToLocalJsonAsync().executeUI(incidence);
    }

    private void uploadIncidence(Incidence incidence)
    {
        new UpdateIncidenciaAsync().executeUI(incidence);
    }

    private void uploadIncidenceAndDocuments(Incidence incidence)
    {
        new GenerateJsonDocumentsAsync().executeUI(incidence);
    }

    @Override
    public void listUploadOk(String result)
    {
        // We intend to do nothing here
    }

    @Override
    public void incidenceUploadOk(String result) {
        // Reload from the server so the uploaded incidence gets its server ids, type and creator.
        // The extra is removed so the reload does not open the new-incidence screen again.
        getIntent().removeExtra("newCustomizingIncidence");
        getIncidences();
    }

    @Override
    public void accessUploadedOk() {
        // not needed here
    }

    void checkFilesToUpload(boolean showDialog)
    {
        // The context is set again on the instance returned by getInstance before checking.
        // showDialog is passed straight through to the upload check.
        UploadHandler uh = UploadHandler.getInstance(this, this);
        uh.setContext(this);
        uh.checkFilesToUpload(showDialog);
    }


    private String getUserName()
    {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserName();
    }

    private String getUserPassword()
    {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserPassword();
    }


    private class DownloadIncidenceNumber extends TaskRunner<String, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            boolean connection = sh.internetConnection();
            String jsonStr;
            String urlString = params[0];

            if (connection && !isUploading) {
                JsonHandler jh = new JsonHandler(IncidencesActivity.this);
                // params are, in order: URL, user name, password, and the numeric product ID as a
                // string. The last one is parsed back to a long here.
                String jsonData = jh.createIncidenceNumberJson(params[1], params[2], Long.parseLong(params[3]));

                // Unlike the other downloads, this one sends a JSON body with the credentials. The
                // response is stored under the same URL key.
                jsonStr = sh.uploadToServer(jsonData, urlString, "", ServiceHandler.RETURN_TYPE_ONE_ITEM_JSONARRAY);

                if (jsonStr != null) {
                    sh.saveJson(IncidencesActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                } else {
                    jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                    return jsonStr;
                }
            } else {
                jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                return jsonStr;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            // Manage json data error or OK
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            if (result != null)
            {
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null)
                {
                    // The data is not from the server
                    showLocalDataMessage(localDataAge);
                    // Remove the date from the json since it's useless
                    result = sh.removeDate(result);
                    offLine = true;
                }
                else
                {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else
            {
                showErrorReadingData();
            }

            // Call the JsonHandler to extract the incidence ID from the json string
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            // -1 means no number could be read. The incidences list is then not downloaded.
            incidenceId = jh.extractIncidenceId(result);

            if (incidenceId != -1)
            {
                // If the incidence ID was read correctly then continue with the downloading of the incidences list
                getIncidences();
            }
        }
    }

    private class DownloadChapters extends TaskRunner<String, String>
    {
        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
            // Obtained on the UI thread before doInBackground runs, with no listener passed.
            uploadHandler = UploadHandler.getInstance(IncidencesActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            boolean connection = sh.internetConnection();
            String jsonStr;
            // isUploading is set only here, before the later downloads in the chain read it. While
            // checklist uploads for this product are pending, the server is not queried and the
            // stored copy is used.
            isUploading = uploadHandler.hasChecklistPendingUploads(product.getId());
            // Falls back to the stored copy, keyed by the URL, when there is no connection, when
            // uploads are pending, or when the download returns null. A fresh download replaces
            // the stored copy.
            if (connection && !isUploading) {
                jsonStr = sh.downloadUrl(urlString);
                if (jsonStr != null) {
                    sh.saveJson(IncidencesActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                } else {
                    jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                    return jsonStr;
                }
            } else {
                jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                return jsonStr;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            // Manage json data error or OK
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            if (result != null)
            {
                // A non-null age marks data read from local storage. The date is stripped before
                // the string is parsed.
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null)
                {
                    // The data is not from the server
                    showLocalDataMessage(localDataAge);
                    // Remove the date from the json since it's useless
                    result = sh.removeDate(result);
                    offLine = true;
                }
                else
                {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else
            {
                showErrorReadingData();
            }

            // Call the JsonHandler to extract the chapters data from the json string
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            // Parsing runs even when result is null. A null chaptersList ends the chain here.
            chaptersList = jh.extractChaptersJson(result);
            if (chaptersList != null)
            {
                // Now get the incidence number
                getIncidenceNumber();
            }
        }
    }

    private class DownloadIncidences extends TaskRunner<String, String>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            boolean connection = sh.internetConnection();
            String jsonStr;

            if (connection && !isUploading)
            {
                jsonStr = sh.downloadUrl(urlString);
                if (jsonStr != null)
                {
                    sh.saveJson(IncidencesActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }
                else
                {
                    jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                    return jsonStr;
                }
            }
            else
            {
                jsonStr = sh.loadJson(IncidencesActivity.this, urlString, "");
                return jsonStr;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            // Manage json data error or OK
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            if (result != null)
            {
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null)
                {
                    // The data is not from the server
                    showLocalDataMessage(localDataAge);
                    // Remove the date from the json since it's useless
                    result = sh.removeDate(result);
                    offLine = true;
                }
                else
                {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else
            {
                showErrorReadingData();
            }

            // Keep the string to update it with additions and changes and for upload
            incidenceJsonStr = result;

            // Call the JsonHandler to extract the incidences data from the json string
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            incidenceList = jh.extractIncidencesJson(result);
            if (incidenceList != null)
            {
                showIncidences();
            }

            // Runs after the list is built, so incidenceId and chaptersList are already set when
            // NewIncidenceActivity opens. It also runs when parsing failed.
            goToNewIncidenceIfNeeded();
        }
    }

    private class UpdateIncidenciaAsync extends TaskRunner<Incidence, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Incidence... params) {
            // Create the json and upload it
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            Incidence incidence = params[0];
            // Only builds the upload JSON. Sending starts from checkFilesToUpload in
            // onPostExecute.
            jh.createJsonToUploadIncidence(incidence, getUserName(), getUserPassword());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            // Mirar si hay fotos que subir

            checkFilesToUpload(true);
        }
    }

    private class AddIncidenciaToLocalJsonAsync extends TaskRunner<Incidence, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Incidence... params) {
            // Saved under the same key that DownloadIncidences reads, so the stored copy includes
            // the new incidence.
            String url = createUrl();

            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            Incidence incidence = params[0];
            // Runs on the background thread and replaces incidenceJsonStr. The string must already
            // hold the downloaded list.
            String newJsonStr = jh.addIncidenceToJson(incidenceJsonStr, incidence, getUserName(), getUserPassword());

            // Keep the changed string to update it with further handling
            incidenceJsonStr = newJsonStr;

            // Now save the new JSON string to the local files
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            sh.saveJson(IncidencesActivity.this, url, newJsonStr, "");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();
        }
    }

    private class GenerateJsonIncidencesAsync extends TaskRunner<Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            String username = getUserName();
            String password = getUserPassword();
            // The index is read when the task runs, so incidenceList must keep the same order
            // until then. It is passed on to updateIncidenceToJson together with the incidence.
            int position = params[0];
            String jsonStr = jh.updateIncidenceToJson(incidenceJsonStr, incidenceList.get(position), position, username, password);

            // Keep the changed string to update it with further handling
            incidenceJsonStr = jsonStr;

            // Now save the new JSON string to the local files
            String url = createUrl();
            ServiceHandler sh = new ServiceHandler(IncidencesActivity.this);
            sh.saveJson(IncidencesActivity.this, url, jsonStr, "");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();
            // No upload check here: each caller starts its own upload right after this task.
        }
    }

    private class GenerateJsonDocumentsAsync extends TaskRunner<Incidence, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialogue
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Incidence... params) {
            // Create the json and upload it
            JsonHandler jh = new JsonHandler(IncidencesActivity.this);
            Incidence incidence = params[0];
            // The incidence JSON is created only when there are documents to delete. Photos are
            // handled separately below.
            if (incidence.getDocumentsToDelete() != null && incidence.getDocumentsToDelete().size() > 0)
                jh.createJsonToUploadIncidence(incidence, getUserName(), getUserPassword());

            // Si existen Fotos agrega los datos de los documentos y busca las imagenes correspondientes.A modo de prevenir no acabar alimentando el JSON de fotos que se iran
            if (incidence.getLocalPhotos()!= null && incidence.getLocalPhotos().size() > 0)
                localPhotosAlreadyUploaded = jh.createJsonsToUploadIncidenceDocuments(localPhotosAlreadyUploaded, incidence, getUserName(), getUserPassword());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            // El parametro en false de checkFilesToUpload() es para no mostrar el mensaje de proceso sincronizado.
            checkFilesToUpload(false);
        }
    }
}
