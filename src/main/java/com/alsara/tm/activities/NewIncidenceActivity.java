/*
 * Shows a product's incidence lists, downloaded or read from stored JSON and sorted newest first,
 * and lets the user add a list or pick one to create an incidence in. A list returned by
 * NewListActivity is appended, shown, merged into the stored JSON under the same URL key, and
 * queued for upload. When listUploadOk is called, the lists reload. An incidence returned by
 * CreateIncidenceActivity is passed straight up to this activity's caller. While the product has
 * pending checklist uploads the download is skipped, and the banner says data is being sent.
 */
package com.alsara.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.adapters.IncidenceListAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.TMList;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewIncidenceActivity extends TMActivity {

    private TextView productName;
    private ArrayList<TMList> incidenceLists;
    private ListView incidenceListsView;
    private IncidenceListAdapter incidenceListAdapter;
    private Button buttonAdd;
    /**
     * Distinguish the two child activities in onActivityResult.
     */
    private static int REQUEST_NEW_LIST = 1;
    private static int REQUEST_CREATE_INCIDENCE = 2;
    private boolean offLine = false;
    private TextView offLineMessage;
    private long incidenceId;
    /**
     * Written in doInBackground and read later in showLocalDataMessage to choose the banner
     * wording.
     */
    private boolean isUploading = false;
    private Product product;

    /**
     * Cleared at the start of each reload and set in onPostExecute.
     * rewriteLocalListsJsonAddingList merges new lists into it.
     */
    private String listJsonStr; // json str of all existing incidence-list of the product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_incidence);

        productName = (TextView)findViewById(R.id.product);
        buttonAdd = (Button)findViewById(R.id.button_add_list);
        offLineMessage = (TextView)findViewById(R.id.off_line);
        incidenceListsView = (ListView)findViewById(R.id.incidence_lists_view);

        InterfaceUtils iu = new InterfaceUtils();
        iu.addImageToButton(buttonAdd, ContextCompat.getDrawable(this, R.drawable.icon_add_text_comment), InterfaceUtils.IMAGE_RIGHT);

        // Must run before getLists, since doInBackground reads product.getId().
        getProduct();
        showProductName();
        getIncidenceId();
        getLists();



        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewList();
            }
        });

        incidenceListsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TMprint.d(NewIncidenceActivity.this, "TM", "List at position: " + position);
                goToCreateIncidence(position);
            }
        });



    }

    private void getProduct() {
        product = (Product) getIntent().getSerializableExtra("product");
    }

    private void showProductName() {
        productName.setText(getIntent().getStringExtra("productName"));
    }

    private void getIncidenceId() {
        incidenceId = getIntent().getLongExtra("incidenceId", 0);
    }

    private void getLists() {
        listJsonStr = null;

        // Defaults to 0 when the extra is missing, so the URL then asks for item 0.
        long numericProductId = getIntent().getLongExtra("numericProductId", 0);
        String url = createUrl(numericProductId);
        DownloadLists dl = new DownloadLists();
        dl.executeUI(new String[]{url});
    }

    private class DownloadLists extends TaskRunner<String, String> {

        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            showProgressDialog(getResources().getString(R.string.please_wait));

            // Obtained on the UI thread before doInBackground uses it.
            uploadHandler = UploadHandler.getInstance(NewIncidenceActivity.this, null);

        }

        @Override
        protected String doInBackground(String... params) {

            ServiceHandler sh = new ServiceHandler(NewIncidenceActivity.this);
            boolean connection = sh.internetConnection();

            String jsonStr = null;

            String urlString = params[0];

            // While uploads are pending, the stored JSON is read instead of the server copy.
            // rewriteLocalListsJsonAddingList keeps that stored JSON updated with new lists.
            isUploading = uploadHandler.hasChecklistPendingUploads(product.getId());

            if (connection && !isUploading) {

                // Making a request to url and getting response
                jsonStr = sh.downloadUrl(urlString);

                if (jsonStr != null) {
                    sh.saveJson(NewIncidenceActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }

            }

            return sh.loadJson(NewIncidenceActivity.this, urlString, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            dismissProgressDialog();

            ServiceHandler sh = new ServiceHandler(NewIncidenceActivity.this);

            // Stored data shows its age in the banner and is marked off-line. Fresh data hides the
            // banner. A null result shows the read error.
            if (result != null) {
                String localModifiedDate = sh.localDataAge(result);
                if (localModifiedDate != null) {
                    showLocalDataMessage(localModifiedDate);
                    result = sh.removeDate(result);
                    offLine = true;
                } else {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else {
                showErrorReadingData();
            }

            // Holds the JSON without its age marker, or null when nothing could be read.
            listJsonStr = result;

            JsonHandler jh = new JsonHandler(NewIncidenceActivity.this);

            incidenceLists = jh.extractIncidenceLists(result);

            // If the JSON could not be parsed into lists, an empty list is used so that adding a
            // list and firstListExists still work, and the view shows it instead of older rows.
            if (incidenceLists != null) {
                showLists();
            } else {
                incidenceLists = new ArrayList<>(); // empty list of incidence lists
                showLists();
            }
        }
    }

    /**
     * Sorts in place before building the adapter, so list positions and incidenceLists indices
     * stay the same for goToCreateIncidence.
     */
    private void showLists() {

        sortLists();

        incidenceListAdapter = new IncidenceListAdapter(this, incidenceLists);
        incidenceListsView.setAdapter(incidenceListAdapter);
    }

    private void sortLists() {
        Collections.sort(incidenceLists, new Comparator<TMList>() {
            // Newest first. Every list needs a non-null date here, or compareTo fails.
            public int compare(TMList u1, TMList u2) {
                // descending date order
                return u2.getListDate().compareTo(u1.getListDate());
            }

        });
    }

    /**
     * For product 123 this gives "tmSACHRListasNumeroSinGrupo?itemid=123". The same string is also
     * the key of the stored JSON.
     */
    private String createUrl(long numericProductId) {
        // retrieve all incidence lists for the product
        return "tmSACHRListasNumeroSinGrupo?itemid=" + numericProductId;
    }

    private void goToNewList() {

        Intent i = new Intent(this, NewListActivity.class);

        i.putExtra("productName", getIntent().getStringExtra("productName"));
        i.putExtra("numericProductId", getIntent().getLongExtra("numericProductId", 0));
        i.putExtra("incidenceId", incidenceId);
        i.putExtra("firstListExists", firstListExists());
        i.putExtra("product", product);

        startActivityForResult(i, REQUEST_NEW_LIST);
    }

    /**
     * True as soon as any list has a nonzero getNumberOneList. An empty list of lists gives false.
     */
    public boolean firstListExists() {

        boolean isFirstList = false;

        for (int i = 0; i < incidenceLists.size(); i++) {
            if (incidenceLists.get(i).getNumberOneList() != 0) {
                isFirstList = true;
                break;
            }
        }

        return isFirstList;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == REQUEST_NEW_LIST) {

            // The new list is appended and resorted on screen before being stored and uploaded, so
            // it appears even while off-line.
            if (resultCode == RESULT_OK) {
                TMList newList = (TMList) data.getSerializableExtra("newList");
                incidenceLists.add(newList);
                showLists();
                saveList(newList);
            }

        } else if ( requestCode == REQUEST_CREATE_INCIDENCE) {

            if (resultCode == RESULT_OK) {

                // Forwarded unchanged under the same key, and this screen closes so the caller
                // receives it directly.
                Incidence i = (Incidence) data.getSerializableExtra("newIncidence");

                // pass incidence up to the calling activity
                Intent intent = new Intent();
                intent.putExtra("newIncidence", i);
                setResult(RESULT_OK, intent);
                finish();

            }

        }
    }

    /**
     * Local storage is updated first, so a reload triggered by the upload reads JSON that already
     * contains the new list.
     */
    private void saveList(TMList newList) {
        rewriteLocalListsJsonAddingList(newList);
        uploadList(newList);
    }

    private void rewriteLocalListsJsonAddingList(TMList newList) {

        long numericProductId = getIntent().getLongExtra("numericProductId", 0);
        String url = createUrl(numericProductId); // tmSACHRListasNumeroSinGrupo?itemid=<numericProductId>

        JsonHandler jh = new JsonHandler(this);
        // Merges the new list and the user's credentials into the current JSON. The result
        // replaces both the stored file and listJsonStr.
        String newJsonStr = jh.addListToJson(listJsonStr, newList, getUserName(), getUserPassword());

        // write new json locally
        ServiceHandler sh = new ServiceHandler(this);
        sh.saveJson(this, url, newJsonStr, "");

        // modify local json string
        listJsonStr = newJsonStr;
    }

    private void uploadList(TMList newList) {

        JsonHandler jh = new JsonHandler(this);
        // Builds the upload JSON and returns a path, which trySingleUpload then sends.
        String path = jh.createJsonToUploadList(newList, getUserName(), getUserPassword());

        UploadHandler uh = UploadHandler.getInstance(this, this);
        uh.setContext(this);
        uh.trySingleUpload(path, true);
    }

    // reload the lists once the new list has been uploaded
    @Override
    public void listUploadOk(String path) {
        // Reloads from the server, or from stored JSON if uploads are still pending for the
        // product.
        getLists();
    }

    @Override
    public void incidenceUploadOk(String path) {

    }

    private void goToCreateIncidence(int pos) {
        Intent i = new Intent(this, CreateIncidenceActivity.class);

        i.putExtra("productName", getIntent().getStringExtra("productName"));
        i.putExtra("incidenceId", incidenceId);
        // pos is the clicked row, which matches incidenceLists because showLists sorts before
        // setting the adapter.
        i.putExtra("listNumber", incidenceLists.get(pos).getListNumber());
        i.putExtra("chaptersList", getIntent().getSerializableExtra("chaptersList"));

        startActivityForResult(i, REQUEST_CREATE_INCIDENCE);
    }

    private String getUserName() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserName();
    }

    private String getUserPassword() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserPassword();
    }

    private void showLocalDataMessage(String localModifiedDate) {
        String msg;

        // The banner says "sending" when pending uploads forced stored data, and "off-line" when
        // there was no connection.
        if (isUploading) {
            msg = "Enviando, trabajando con datos almacenados hace " + localModifiedDate;
        } else {
            msg = "OFF-LINE, trabajando con datos almacenados hace " + localModifiedDate;
        }

        offLineMessage.setText(msg);
        offLineMessage.setVisibility(View.VISIBLE);
    }

    private void showErrorReadingData() {
        offLineMessage.setText(R.string.error_reading_data);
        offLineMessage.setVisibility(View.VISIBLE);
    }

    private void hideLocalDataMessage() {
        // INVISIBLE rather than GONE, so the banner keeps its space in the layout.
        offLineMessage.setVisibility(View.INVISIBLE);
    }





}
