/*
 * Shows the reception checklist for a block of products, letting the user mark each product and
 * send the results. onCreate starts a chain of downloads: getNextItem fetches one product at a
 * time through DownloadChecklist, whose onPostExecute appends the parsed item and calls
 * getNextItem again until every product is loaded. The chain then sorts the list, keeps a snapshot
 * of the loaded state and enables the screen. allItems is the master list; filteredItems and
 * filteredIndexes are the visible subset, rebuilt by updateViews. The row buttons edit items in
 * place, and sending checks rules against the snapshot before GenerateJsonAsync writes and queues
 * the results and closes the screen.
 */
package com.alsara.tm.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.adapters.ReceptionAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.ReceptionItem;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ReceptionActivity extends BaseActivity {

    /**
     * Set by DownloadChecklist.onPostExecute when the checklist came from stored data rather than
     * the network, and passed on to the detail screen.
     */
    private boolean offLine = false;
    private String checklistType;
    private TextView chosenProduct, offLineMessage, answerCounter;
    private ListView itemsListView;
    private Button pendingButton, allButton, sendButton;
    private ReceptionAdapter receptionAdapter;
    private ProgressDialog pDialog;
    /**
     * Checked only while it is false, so once one product reports pending uploads it stays true
     * and every later product in the chain is read from local storage.
     */
    private boolean isUploading=false;
    private int itemSelected;
    /** ArrayList containing the products of the block */
    private ArrayList<Product> productsInBlock;
    /**
     * allItems holds one item per product in the block, sorted by product name once loading ends;
     * filteredItems holds the same object references, not copies.
     */
    private ArrayList<ReceptionItem> allItems, filteredItems;
    /**
     * Maps a row of the filtered list to its index in allItems. For example, receptioned flags
     * [1,0,0] in pending mode give [1,2], so row 0 is allItems[1].
     */
    private ArrayList<Integer> filteredIndexes;
    /**
     * State at load time, compared by conditionsFullfilled to tell which items the user newly
     * marked as receptioned.
     */
    private ArrayList<ReceptionItem> savedReceptionItems;
    private boolean showAllItems;
    private static int REQUEST_DETAIL_CHECKLIST = 1; // value to request a detail
    /**
     * Cursor into productsInBlock for the download chain; it starts at -1 so the first increment
     * in getNextItem points at product 0.
     */
    private int currentItemToDownload;
    /**
     * Set by any answer change or detail result and used by onBackPressed to decide whether to ask
     * before leaving.
     */
    private boolean checkListHasBeenModified;
    private int totalNumberOfAddedImages;
    /**
     * Id of the product being downloaded; when the chain ends it keeps the id of the final product
     * fetched.
     */
    private long theProductId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception);
        chosenProduct = (TextView) findViewById(R.id.productName);
        offLineMessage = (TextView) findViewById(R.id.off_line);
        itemsListView = (ListView) findViewById(R.id.checklist_items);
        allButton = (Button) findViewById(R.id.allItemsButton);
        pendingButton = (Button) findViewById(R.id.pendingItemsButton);
        sendButton = (Button) findViewById(R.id.sendButton);
        answerCounter = (TextView) findViewById(R.id.answerCounter);
        // The buttons stay disabled until the download chain finishes and updateViewsAndButtons
        // enables them, so the list can't be filtered or sent while allItems is still filling.
        disableButtons();

        showProductName();
        showAllItems = true;
        itemSelected = 0;
        // productsInBlock must be read before getChecklist, because getNextItem reads its size on
        // the first step.
        getProductsInBlock();
        getChecklist();
        // Reset here; loading itself never sets it, so only user actions count as changes.
        checkListHasBeenModified = false;
        totalNumberOfAddedImages = 0;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUpload();
            }
        });

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllItems = true;
                updateViewsAndButtons();
            }
        });

        pendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllItems = false;
                updateViewsAndButtons();
            }
        });
    }

    /**
     * Leaves at once when nothing was changed; otherwise asks first so edits aren't lost silently.
     */
    public void onBackPressed() {

        if (checkListHasBeenModified) {
            confirmDiscardChanges();
        } else {
            finish();
        }
    }

    private void confirmDiscardChanges() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discard_title);
        String message = getString(R.string.discard_message_1);
        // With 3 images returned from detail screens, the message gains the second and third
        // strings around the number 3.
        if (totalNumberOfAddedImages > 0) {
            message = message + getString(R.string.discard_message_2) + totalNumberOfAddedImages + getString(R.string.discard_message_3);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.discard_no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the record id, not the position, so the scroll position can be found again after the
     * filtered list is rebuilt.
     */
    private void saveStatus(int position) {
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);
        sp.setLastAnsweredReceptionId(filteredItems.get(position).getRecId());
    }


    /**
     * Linear search of the current filtered list; returns 0 when nothing was saved or the saved
     * item is filtered out, for example after switching to pending mode.
     */
    private int getStatus() {
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);
        long id = sp.getLastAnsweredReceptionId();
        for (int i=0; i<filteredItems.size(); i++) {
            if (filteredItems.get(i).getRecId() == id) {
                return i;
            }
        }
        return 0;
    }

    private void disableButtons() {
        allButton.setEnabled(false);
        pendingButton.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * The chosen filter button is shown red and disabled, the other grey and enabled; send is
     * enabled on every call, which first happens when loading ends.
     */
    private void showButtons() {
        int yellow = ContextCompat.getColor(this, R.color.colorYellowTM);
        int grey = ContextCompat.getColor(this, R.color.colorGrey);

        allButton.setBackground(showAllItems ? ContextCompat.getDrawable(this, R.drawable.red_button_selector) : ContextCompat.getDrawable(this, R.drawable.grey_button_selector));
        pendingButton.setBackground(showAllItems ?  ContextCompat.getDrawable(this, R.drawable.grey_button_selector) : ContextCompat.getDrawable(this, R.drawable.red_button_selector));
        //Selected button disabled to keep the color
        allButton.setEnabled(!showAllItems);
        pendingButton.setEnabled(showAllItems);
        sendButton.setEnabled(true);
    }

    /**
     * The counter reads allItems, so it covers every item whatever the filter; the list is rebuilt
     * last.
     */
    private void updateViewsAndButtons() {
        showAnswerCounter();
        showButtons();
        updateViews();
    }

    private void updateViews() {
        JsonHandler jh = new JsonHandler(this);
        // filteredIndexes must be built first because extractFilteredItems reads it.
        filteredIndexes = filterItems();
        filteredItems = extractFilteredItems();
        showCheckList();
    }

    private ArrayList<Integer> filterItems() {

        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i=0; i<allItems.size(); i++) {
            ReceptionItem item = allItems.get(i);
            // Pending mode keeps items whose receptioned flag is 0, whether or not they have an
            // answer.
            if (showAllItems || item.getReceptioned() == 0) {
                indexes.add(new Integer(i));
            }
        }

        return indexes;
    }

    private ArrayList<ReceptionItem> extractFilteredItems() {

        ArrayList<ReceptionItem> items = new ArrayList<>();
        for (int i=0; i<filteredIndexes.size(); i++) {
           items.add(allItems.get(filteredIndexes.get(i)));
        }

        return items;
    }

    private String getUserName() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserName();
    }

    private String getPassword() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserPassword();
    }


    /**
     * Requires the productName extra; a missing extra fails on indexOf. The name is cut just
     * before the first "Plta", so "Bloque 3 Plta 1" shows as "Bloque 3 ", and a name without it
     * shows whole.
     */
    private void showProductName() {

        String fullName = getIntent().getStringExtra("productName");
        // If we do not have a 'Plta' word, we do not cut the product name
        int index = fullName.indexOf("Plta");
        String shortName;
        if (index == -1) {
            shortName = fullName;
        } else {
            shortName = fullName.substring(0, index);
        }
        chosenProduct.setText(shortName);
    }

    /**
     * Counts receptioned items, not answered ones: 5 items with 2 receptioned show "2/5".
     */
    private void showAnswerCounter() {

        int answered = 0;

        for (int i=0; i<allItems.size(); i++) {
            ReceptionItem item = allItems.get(i);
            if (item.getReceptioned() != 0) {
                answered++;
            }
        }

        String result = answered + "/" + allItems.size() ;

        answerCounter.setText(result);

    }

    private void getProductsInBlock() {
        // Requires the productsInBlock extra as a serialized ArrayList of Product; the cast is
        // unchecked.
        productsInBlock = (ArrayList<Product>) getIntent().getSerializableExtra("productsInBlock");
    }

    /**
     * The progress dialog is shown only while the activity is alive and is dismissed at the end of
     * the chain in getNextItem; allItems is emptied and the cursor reset before the first step.
     */
    private void getChecklist() {

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        if (!isFinishing() && !finishedActivity) {
            pDialog.show();
        }

        allItems = new ArrayList<>();
        currentItemToDownload = -1;
        getNextItem();
    }


    /**
     * Downloads run one after another: each DownloadChecklist finishes by calling back here, so
     * items are appended in productsInBlock order and only one task runs at a time.
     */
    private void getNextItem() {

        int totalItems = productsInBlock.size();
        currentItemToDownload ++;

        if (currentItemToDownload < totalItems) {
            theProductId = productsInBlock.get(currentItemToDownload).getOrcId();
            String url = createUrl(theProductId);
            Log.d("TM", "Downloading home: " + url);
            new ReceptionActivity.DownloadChecklist().executeUI(url);
        } else {
            if (allItems != null) {
                // allItems and productsInBlock are sorted separately, each by its own name field.
                Collections.sort(allItems, new Comparator<ReceptionItem>() {
                    @Override
                    public int compare(ReceptionItem r1, ReceptionItem r2) {
                        return r1.getProductName().compareTo(r2.getProductName());
                    }
                });

                Collections.sort(productsInBlock, new Comparator<Product>() {
                    @Override
                    public int compare(Product p1, Product p2) {
                        return p1.getName().compareTo(p2.getName());
                    }
                });

                // The snapshot copies only the fields the upload rules compare, such as answer,
                // receptioned flag, product id and record id; text fields are left empty.
                savedReceptionItems = new ArrayList<>();

                for (ReceptionItem item : allItems) {
                    ReceptionItem savedItem = new ReceptionItem(null, null, "", "", "", item.getAnswer(), item.getReceptioned(), item.getHasIncidences(), item.getState(),
                                                                false, item.getProductId(), item.getProductType(), item.getRecId(), item.getRecVersion(),
                                                                null, 0, 0, 0, "","","","","","");
                    savedReceptionItems.add(savedItem);
                }
            }

            // Dismissing only when still showing and the activity is alive keeps a finished
            // activity from touching its dialog.
            if (!isFinishing() && !finishedActivity && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // First call that fills the list and enables the buttons.
            updateViewsAndButtons();
        }

    }

    /**
     * Fetches one product's reception JSON off the UI thread and hands the parsed item back to the
     * download chain.
     */
    private class DownloadChecklist extends TaskRunner<String, String> {
        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Obtained before the background step, which asks it about pending uploads.
            uploadHandler = UploadHandler.getInstance(ReceptionActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceHandler sh = new ServiceHandler(ReceptionActivity.this);
            boolean connection = sh.internetConnection();
            String urlString = params[0];

            // Pending uploads are checked until one is found
            if (!isUploading) {
                isUploading = uploadHandler.hasChecklistPendingUploads(Long.toString(theProductId));
            }

            // If we are not uploading a checklist, check from the ws or local storage
            if (connection && !isUploading) {
                String jsonStr = sh.downloadUrl(urlString);

                if (jsonStr != null) {
                    sh.saveJson(ReceptionActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                } // else: off line with local data
            }
            // Reached when offline, when uploads are pending, or when the download returned null;
            // reads the copy stored by an earlier saveJson.
            return sh.loadJson(ReceptionActivity.this, urlString, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String localDataAge;
            ServiceHandler sh = new ServiceHandler(ReceptionActivity.this);

            if (result != null) {
                // A non-null age means the text came from stored data; the age is shown and the
                // date removed before the JSON is parsed.
                if ((localDataAge = sh.localDataAge(result)) != null) {
                    //Off line! We showed local data
                    showLocalDataMessage(localDataAge);
                    result = sh.removeDate(result);
                    offLine = true;
                } else {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else {
                        // The chain still continues below, so the remaining products are loaded.
                        showErrorReadingChecklist();
            }

            JsonHandler jh = new JsonHandler(ReceptionActivity.this);
            // currentItemToDownload still points at this task's product, because the next step
            // starts only with getNextItem below.
            ReceptionItem newItem = jh.extractReceptionJson(result, productsInBlock.get(currentItemToDownload));
            allItems.add(newItem);

            // Moves the chain on to the next product, or finishes loading.
            getNextItem();
        }
    }

    /**
     * Relative path passed to ServiceHandler; the same string is the key for the local JSON copy
     * read and written by saveJson and loadJson.
     */
    private String createUrl(long productId) {
        return "tmLimpiezas?itemid=" +  productId;
    }

    /**
     * A new adapter is built on each rebuild, then the list scrolls to the item stored by
     * saveStatus.
     */
    private void showCheckList() {

        receptionAdapter = new ReceptionAdapter(this, filteredItems);
        itemsListView.setAdapter(receptionAdapter);

        int position = getStatus();
        itemsListView.setSelection(position);
    }

    /**
     * The age text comes from ServiceHandler.localDataAge.
     */
    private void showLocalDataMessage(String time) {
        String message = "OFF-LINE, trabajando con datos almacenados hace " + time;
        offLineMessage.setText(message);
        offLineMessage.setVisibility(View.VISIBLE);
    }

    private void showErrorReadingChecklist() {
        offLineMessage.setText(R.string.error_reading_data);
        offLineMessage.setVisibility(View.VISIBLE);
    }
    private void hideLocalDataMessage() {
        offLineMessage.setVisibility(View.GONE);
    }

    // Answer codes: 0 no answer, 1 KO, 2 OK, 4 not perfect. Receptioned: 0 no, 1 yes
    public void okPressed(View view) {
        checkListHasBeenModified = true;
        // The tapped button sits inside the row view, so its parent gives the row's position in
        // the filtered list.
        int position = itemsListView.getPositionForView((View) view.getParent());
        if (checkForReceptionedItem(position)) { return; }
        int newAnswer = filteredItems.get(position).getAnswer() == 2 ? 0 : 2;
        filteredItems.get(position).setAnswer(newAnswer);
        // filteredIndexes turns the visible row into its index in allItems; both lists hold the
        // same object.
        int index = filteredIndexes.get(position);
        allItems.get(index).setAnswer(newAnswer);
        // Marks the item so GenerateJsonAsync rewrites its stored JSON on send.
        allItems.get(index).setDetailModified(true);
        receptionAdapter.notifyDataSetChanged();
        showAnswerCounter();
        // Remembers this row so the list returns to it after a rebuild.
        saveStatus(position);
    }

    /**
     * Same toggle as okPressed for KO: 1 goes to 0, anything else becomes 1.
     */
    public void koPressed(View view) {
        checkListHasBeenModified = true;
        int position = itemsListView.getPositionForView((View) view.getParent());
        if (checkForReceptionedItem(position)) { return; }
        int newAnswer = filteredItems.get(position).getAnswer() == 1 ? 0 : 1;
        filteredItems.get(position).setAnswer(newAnswer);
        int index = filteredIndexes.get(position);
        allItems.get(index).setAnswer(newAnswer);
        allItems.get(index).setDetailModified(true);
        receptionAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(position);
    }

    /**
     * Same toggle for the not-perfect answer: 4 goes to 0, anything else becomes 4.
     */
    public void notPerfectPressed(View view) {
        checkListHasBeenModified = true;
        int position = itemsListView.getPositionForView((View) view.getParent());
        if (checkForReceptionedItem(position)) { return; }
        int newAnswer = filteredItems.get(position).getAnswer() == 4 ? 0 : 4;
        filteredItems.get(position).setAnswer(newAnswer);
        int index = filteredIndexes.get(position);
        allItems.get(index).setAnswer(newAnswer);
        allItems.get(index).setDetailModified(true);
        receptionAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(position);
    }

    /**
     * Flips the receptioned flag between 0 and 1; refused when the answer is KO, so unanswered
     * items may still be receptioned.
     */
    public void receptionedPressed(View view) {
        checkListHasBeenModified = true;
        int position = itemsListView.getPositionForView((View) view.getParent());
        if (checkForNotAcceptedItem(position)) { return; }
        int newAnswer = filteredItems.get(position).getReceptioned() == 0 ? 1 : 0;
        filteredItems.get(position).setReceptioned(newAnswer);
        int index = filteredIndexes.get(position);
        allItems.get(index).setReceptioned(newAnswer);
        allItems.get(index).setDetailModified(true);
        receptionAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(position);
    }


    /**
     * Opens the detail screen with the serialized item; the edited item returns through
     * onActivityResult, which then marks the checklist as modified.
     */
    public void plusPressed(View view) {
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        JsonHandler jh = new JsonHandler(this);
        Intent intent = new Intent(this, DetailChecklistActivity.class);

        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_RECEPTION);
        intent.putExtra("reception", filteredItems.get(position));
        intent.putExtra("theProductId", Long.toString(theProductId));
        intent.putExtra("off_line", offLine);
        if (offLine) {
            intent.putExtra("off_line_message", offLineMessage.getText().toString());
        }

        startActivityForResult(intent, REQUEST_DETAIL_CHECKLIST);
    }


    /**
     * Opens the checklist screen with type "SAC" for the product found through this row's index in
     * filteredIndexes.
     */
    public void goToIncidencePressed(View view) {
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        int index = filteredIndexes.get(position);
        Product product = productsInBlock.get(index);
        Intent newIntent = new Intent(this, ChecklistActivity.class);
        newIntent.putExtra("productName", product.getName());
        newIntent.putExtra("productId", product.getId());
        newIntent.putExtra("numericProductId", product.getOrcId());
        newIntent.putExtra("checklistType", "SAC");
        startActivity(newIntent);

    }


    /**
     * Guard for the answer buttons: a receptioned item keeps its answer and the user is told why.
     */
    private boolean checkForReceptionedItem(int position) {
        boolean receptioned =  filteredItems.get(position).getReceptioned() == 1;
        if (receptioned) {
            showMessageItemAlreadyReceptioned();
        }
        return receptioned;
    }

    private void showMessageItemAlreadyReceptioned() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vivienda ya recepcionada");
        builder.setMessage("No puede modificar la valoración para una vivienda ya recepcionada");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Guard for receptionedPressed: an item answered KO can't be receptioned.
     */
    private boolean checkForNotAcceptedItem(int position) {
        boolean notAccepted = filteredItems.get(position).getAnswer() == 1;
        if (notAccepted) {
            showMessageItemNotAccepted();
        }
        return notAccepted;
    }

    private void showMessageItemNotAccepted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vivienda no validada");
        builder.setMessage("No puede recepcionar una vivienda no validada");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown by conditionsFullfilled when some item is receptioned but no item is OK or not
     * perfect.
     */
    private void showMessageConditionsNotFulfilled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ningún producto marcado como correcto");
        builder.setMessage("No se permite recepcionar productos si no hay al menos un producto marcado como correcto o como correcto con reparos");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Shown when items were newly receptioned but none of them is OK or not perfect.
     */
    private void showMessageConditionsNotFulfilledWithNewProducts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ningún nuevo producto marcado como correcto");
        builder.setMessage("No se permite recepcionar nuevos productos si no hay al menos uno de esos nuevos productos marcado como correcto o como correcto con reparos");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when more than one item was newly receptioned without a receptioned, accepted common
     * block zone.
     */
    private void showMessageCommonBlockConditionsNotFulfilled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ninguna zona común de bloque recepcionada");
        builder.setMessage("No se permite recepcionar más de un producto si no hay una zona común de bloque marcada como correcta o como correcta con reparos y recepcionada");
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Only a successful return from the detail screen is handled; its photo count is added to the
     * total shown when discarding.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_DETAIL_CHECKLIST && resultCode == RESULT_OK) {
            ReceptionItem modifiedItem = (ReceptionItem) data.getSerializableExtra("theReceptionItem");
            int addedImages = modifiedItem.getLocalPhotos().size();
            totalNumberOfAddedImages = totalNumberOfAddedImages + addedImages;
            checkListHasBeenModified = true;
            modifiedItem.setDetailModified(true);
            // The returned item is a deserialized copy, so it replaces the old object in allItems.
            replaceModifiedItem(modifiedItem);
            // filteredIndexes is reused because the replaced item keeps its index; clear and
            // addAll keep the list instance the adapter holds, so notifyDataSetChanged sees the
            // new item.
            filteredItems.clear();
            filteredItems.addAll(extractFilteredItems());
            receptionAdapter.notifyDataSetChanged();
        }
    }

    /** From a serialized modified item, we replace it in the main item list */
    private void replaceModifiedItem(ReceptionItem modifiedItem) {
        // Finds the first item with the same product id; with no match, allItems is left
        // unchanged.
        int index = -1;
        for (int i=0; i<allItems.size(); i++) {
            if (allItems.get(i).getProductId() == (modifiedItem.getProductId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            allItems.set(index, modifiedItem);
        }
    }

    /**
     * Rules are checked first; when they pass, the dialog title and message depend on whether
     * every item has an answer.
     */
    private void confirmUpload() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // conditionsFullfilled shows its own error dialogs, so nothing more is shown here.
        if (!conditionsFullfilled()) {
            //The error message has already been shown. No need to show a "incomplete checklist" message
            return;
        } else {
            boolean full = checkAllItemsAnswered();

            builder.setTitle(full ? R.string.full_checklist :  R.string.incomplete_checklist);
            builder.setMessage(full ? R.string.full_checklist_message : R.string.incomplete_checklist_message);


            builder.setPositiveButton(R.string.checklist_send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendChecklist();
                }
            });
            builder.setNegativeButton(R.string.checklist_cancel, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Checks three rules over allItems and shows a dialog for each that fails, so more than one
     * message may appear. The common block zone flags are set independently, so they may come from
     * different zones. Example: every item unreceptioned at load, and the user receptions two
     * flats answered OK with no zone receptioned; then two items are new, and the second rule
     * fails while the other two pass.
     */
    private boolean conditionsFullfilled() {
        boolean errorOne;
        boolean errorTwo;
        boolean errorThree;

        boolean oneItemReceptioned = false;
        boolean oneItemOkOrNotPerfect = false;
        boolean oneCommonBlockZoneReceptioned = false;
        boolean oneCommonBlockZoneOkOrNotPerfect = false;
        int numberOfNewItemsReceptioned = 0;
        int numberOfNewItemsReceptionedOkOrNotPerfect = 0;


        for (int i=0; i<allItems.size(); i++) {
            ReceptionItem item = allItems.get(i);
            //Common block zones are identified by their product type
            boolean isCommonBlockZone = item.getProductType().equalsIgnoreCase("Zona Común Bloque");

            // oneItemReceptioned covers every receptioned item, including ones already receptioned
            // at load.
            if (item.getReceptioned() == 1) {
                if (!oneItemReceptioned) {
                    oneItemReceptioned = true;
                }
                if (isCommonBlockZone) {
                    oneCommonBlockZoneReceptioned = true;
                }
            }
            if (item.getAnswer() == 2 || item.getAnswer() == 4) {
                oneItemOkOrNotPerfect = true;
                if (isCommonBlockZone) {
                    oneCommonBlockZoneOkOrNotPerfect = true;
                }
            }
            // An item counts as new only when a snapshot entry with the same product and record
            // ids was unreceptioned at load and is receptioned now; items with no matching
            // snapshot entry are never counted.
            for (ReceptionItem savedItem : savedReceptionItems) {
                if (savedItem.getProductId() == item.getProductId() && savedItem.getRecId() == item.getRecId()) {
                    if (savedItem.getReceptioned() == 0 && item.getReceptioned() == 1) {
                        numberOfNewItemsReceptioned ++;
                        if (item.getAnswer() == 2 || item.getAnswer() == 4) {
                            numberOfNewItemsReceptionedOkOrNotPerfect++;
                        }
                    }
                }
            }
        }

        // Rule one: something is receptioned but no item in the whole list is OK (2) or not
        // perfect (4).
        errorOne = oneItemReceptioned && !oneItemOkOrNotPerfect;
        if (errorOne) {
            showMessageConditionsNotFulfilled();
        }

        // Rule two: more than one new reception needs some common block zone that is receptioned
        // and some that is OK or not perfect.
        errorTwo = numberOfNewItemsReceptioned > 1 && !(oneCommonBlockZoneReceptioned && oneCommonBlockZoneOkOrNotPerfect);
        if (errorTwo) {
            showMessageCommonBlockConditionsNotFulfilled();
        }

        // Rule three: at least one of the newly receptioned items must itself be OK or not
        // perfect.
        errorThree = (numberOfNewItemsReceptioned > 0) && (numberOfNewItemsReceptionedOkOrNotPerfect < 1);
        if (errorThree) {
            showMessageConditionsNotFulfilledWithNewProducts();
        }

        return (!errorOne && !errorTwo && !errorThree);
    }

    /** Returns false if any answer is "no answer" */
    private boolean checkAllItemsAnswered() {

        for (int i=0; i<allItems.size(); i++) {
            ReceptionItem item = allItems.get(i);
            if (item.getAnswer() == 0) {
                return false;
            }
        }
        return true;

    }

    /**
     * Logs are updated first so the stored and uploaded JSON carry the new log entries.
     */
    private void sendChecklist() {
        updateLogs();
        new ReceptionActivity.GenerateJsonAsync().executeUI();
    }

    /**
     * Only items with text to add get an entry: "<user>, yyyy/MM/dd HH:mm:ss", a newline, the
     * text, and a blank line, appended to the existing log. addToLog itself is left as it is.
     */
    private void updateLogs() {
        for (int i = 0; i < allItems.size(); i++) {
            ReceptionItem item = allItems.get(i);
            if (!item.getAddToLog().equalsIgnoreCase("")) {
                String newLog = item.getLog();
                newLog = newLog + getUserName() + ", ";
                String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                newLog = newLog + dateString + "\n";
                newLog = newLog + item.getAddToLog() + "\n\n";
                item.setLog(newLog);
            }
        }
    }

    /**
     * Runs the send: writes the modified items locally and builds the upload data off the UI
     * thread, then returns RESULT_OK to the caller and closes.
     */
    private class GenerateJsonAsync extends TaskRunner<ChecklistItem, String> {
        private JsonHandler jh;
        private ServiceHandler sh;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));

            jh = new JsonHandler(ReceptionActivity.this);
            sh = new ServiceHandler(ReceptionActivity.this);
        }

        @Override
        protected String doInBackground(ChecklistItem... params) {

            for (int i = 0; i < allItems.size(); i++) {
                ReceptionItem item = allItems.get(i);
                if (item.isDetailModified()) {

                    // Items changed on this screen or in the detail screen replace their stored
                    // JSON, so a later offline load shows the edits.
                    String newJsonStr = jh.updateLocalReceptionJson(item);
                    String url = createUrl(item.getProductId());
                    sh.saveJson(ReceptionActivity.this, url, newJsonStr, "");
                }
            }

            // Every item is passed, not only modified ones, together with the logged-in user's
            // credentials.
            jh.createAllReceptionJsonsToUpload(allItems, getUserName(), getPassword());

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            Intent intent = new Intent();
            // The result is set before finish so the calling activity receives RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }
    }


}
