/*
 * Loads the cleaning checklist of one product and lets the user answer each item, open its detail
 * screen and send the result. onCreate reads the product id from the launching intent and starts
 * DownloadChecklist, which either downloads and caches the JSON or falls back to the cached copy.
 * It then fills allItems, shows the list and enables the send button. The ok, ko, na and plus
 * handlers and the detail results all edit allItems in place and set the modified flag that
 * back-press checks. Sending appends log entries first, then GenerateJsonAsync rewrites the cached
 * JSON and prepares the uploads before finishing with RESULT_OK.
 */
package com.alsara.tm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.adapters.CleaningAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.CleaningItem;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CleaningActivity extends BaseActivity {

    private TextView offLineMessage;
    private TextView chosenProduct;
    private ListView itemsListView;
    private int itemSelected;
    private ArrayList<CleaningItem> allItems;
    private CleaningAdapter cleaningAdapter;
    private static int REQUEST_DETAIL_CLEANING = 1;
    private Button sendButton;
    /**
     * True when the shown data came from the cache, that is when the JSON carried a storage date;
     * it is passed on to the detail screen.
     */
    private boolean offLine = false;
    /**
     * Set in the background when uploads for this product are still pending; it skips the download
     * and changes the banner wording.
     */
    private boolean isUploading = false;
    private long theProductId;
    /**
     * Running total of local photos counted in each detail result, shown in the discard warning.
     */
    private int totalNumberOfAddedImages;
    /**
     * Set by any answer toggle or accepted detail result; decides whether back-press asks before
     * leaving.
     */
    private boolean checkListHasBeenModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleanings);
        chosenProduct = findViewById(R.id.productName);
        offLineMessage = findViewById(R.id.off_line);
        itemsListView = findViewById(R.id.cleaning_items);
        sendButton = findViewById(R.id.sendButton);
        // Sending stays disabled until a checklist has been loaded.
        disableButtons();
        showProductName();
        itemSelected = 0;
        getChecklist();
        checkListHasBeenModified = false;
        totalNumberOfAddedImages = 0;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                confirmUpload();
            }
        });

    }

    @Override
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
        // With 3 added images the message becomes part 1, part 2, the digit 3 and part 3 joined
        // together; with 0 only part 1 is shown.
        if (totalNumberOfAddedImages > 0) {
            message += getString(R.string.discard_message_2) + totalNumberOfAddedImages +
                    getString(R.string.discard_message_3);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // A null listener only closes the dialog, so the activity and its unsent changes stay.
        builder.setNegativeButton(R.string.discard_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void disableButtons() {
        sendButton.setEnabled(false);
    }

    private void showButtons() {
        sendButton.setEnabled(true);
    }

    /**
     * Credentials are read through a new LoginHandler on each call; GenerateJsonAsync calls these
     * from its background step.
     */
    private String getUserName() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserName();
    }

    private String getPassword() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserPassword();
    }

    private void showProductName() {
        Intent intent = getIntent();
        chosenProduct.setText(intent.getStringExtra("productName"));
    }


    private void getChecklist() {
        Intent intent = getIntent();
        // A missing extra gives 0, and the request then becomes tmLimpiezas?itemid=0.
        theProductId = intent.getLongExtra("numericProductId", 0);
        String url = createUrl(theProductId);
        new DownloadChecklist().executeUI(new String[]{url});
    }

    /**
     * The same string is the download path and the cache key for saveJson and loadJson; product 42
     * gives tmLimpiezas?itemid=42.
     */
    private String createUrl(long productId) {
        return "tmLimpiezas?itemid=" + productId;
    }

    private void showCheckList() {
        // A new adapter is built on each call, both after the download and after a detail result
        // replaces an item.
        cleaningAdapter = new CleaningAdapter(this, allItems);
        itemsListView.setAdapter(cleaningAdapter);
    }

    /**
     * The time text comes from ServiceHandler.localDataAge; the wording tells whether pending
     * uploads or a lack of connection caused local data to be used.
     */
    private void showLocalDataMessage(String time) {
        String message;
        if (isUploading) {
            message = "Enviando, trabajando con datos almacenados hace " + time;
        } else {
            message = "OFF-LINE, trabajando con datos almacenados hace " + time;
        }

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

    /**
     * Answer codes are 0 unanswered, 1 ko, 2 ok and 3 n/a. Pressing the button that matches the
     * current answer clears it, so an item at 2 goes to 0 and an item at 1 goes to 2.
     */
    public void okPressed(View view) {
        checkListHasBeenModified = true;
        // The button's parent is taken as the list row, so the row's position indexes allItems
        // directly.
        int position = itemsListView.getPositionForView((View) view.getParent());
        int previousAnswer = allItems.get(position).getAnswer();
        int newAnswer = 2;
        if (previousAnswer == 2)
            newAnswer = 0;

        allItems.get(position).setAnswer(newAnswer);
        cleaningAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles code 1 the same way okPressed toggles 2.
     */
    public void koPressed(View view) {
        checkListHasBeenModified = true;
        int position = itemsListView.getPositionForView((View) view.getParent());
        int previousAnswer = allItems.get(position).getAnswer();
        int newAnswer = 1;
        if (previousAnswer == 1)
            newAnswer = 0;

        allItems.get(position).setAnswer(newAnswer);
        cleaningAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles code 3 the same way okPressed toggles 2.
     */
    public void naPressed(View view) {
        checkListHasBeenModified = true;
        int position = itemsListView.getPositionForView((View) view.getParent());
        int previousAnswer = allItems.get(position).getAnswer();
        int newAnswer = 3;
        if (previousAnswer == 3)
            newAnswer = 0;

        allItems.get(position).setAnswer(newAnswer);
        cleaningAdapter.notifyDataSetChanged();
    }

    public void plusPressed(View view) {
        // Opening the detail screen alone does not set the modified flag; only an accepted result
        // does.
        int position = itemsListView.getPositionForView((View) view.getParent());

        JsonHandler jh = new JsonHandler(this);
        // The row position is serialized with the item and also sent as cleaningType, so the
        // returned item can be put back at the same index.
        String jsonStr = jh.createJsonWithOneCleaningItemData(allItems.get(position), position);
        Intent intent = new Intent(this, DetailChecklistActivity.class);
        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_CLEANINGS);
        intent.putExtra("jsonStr", jsonStr);
        intent.putExtra("productName", getIntent().getStringExtra("productName"));
        intent.putExtra("theProductId", Long.toString(theProductId));
        intent.putExtra("off_line", offLine);
        intent.putExtra("cleaningType", position);
        if (offLine) {
            // The current banner text is forwarded so the detail screen can show the same offline
            // notice.
            intent.putExtra("off_line_message", offLineMessage.getText().toString());
        }
        startActivityForResult(intent, REQUEST_DETAIL_CLEANING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results and other request codes leave the list unchanged.
        if (requestCode == REQUEST_DETAIL_CLEANING && resultCode == RESULT_OK) {
            String jsonStr = data.getStringExtra("json_string");
            int cleaningType = data.getIntExtra("cleaningType", 0);
            JsonHandler jh = new JsonHandler(this);
            CleaningItem modifiedItem = jh.extractOneCleaningTypeJson(jsonStr, cleaningType);
            // Each accepted result adds its photo count to the total, so reopening an item adds
            // its photos again.
            int addedImages = modifiedItem.getLocalPhotos().size();
            totalNumberOfAddedImages += addedImages;
            checkListHasBeenModified = true;
            modifiedItem.setDetailModified(true);
            // cleaningType is the list position sent from plusPressed, which makes it the index to
            // replace.
            replaceModifiedItem(modifiedItem, cleaningType);
            showCheckList();
        }
    }

    private void replaceModifiedItem(CleaningItem modifiedItem, int index) {
        allItems.set(index, modifiedItem);
    }

    private void confirmUpload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cleaning_checklist);
        builder.setMessage(R.string.full_checklist_message);
        builder.setPositiveButton(R.string.checklist_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendChecklist();
            }
        });
        builder.setNegativeButton(R.string.checklist_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stops at the first item with answer 0 and returns false; an empty list returns true.
     */
    private boolean checkAllItemsAnswered() {
        boolean returnVal = true;

        for (int i = 0; i < allItems.size(); i++) {
            CleaningItem item = allItems.get(i);
            if (item.getAnswer() == 0) {
                returnVal = false;
                break;
            }
        }

        return returnVal;
    }

    private void sendChecklist() {

        // Logs are updated before the JSON is built so the new entries go into the saved and
        // uploaded data.
        updateLogs();

        // The empty array is only there to satisfy executeUI; doInBackground reads allItems
        // directly.
        new GenerateJsonAsync().executeUI(new ChecklistItem[0]);
    }

    /**
     * For each item with non-empty addToLog text, appends "user, 2024/01/05 09:30:00", a newline,
     * the text and a blank line to its existing log.
     */
    private void updateLogs() {
        for (int i = 0; i < allItems.size(); i++) {
            CleaningItem item = allItems.get(i);
            if (!item.getAddToLog().equalsIgnoreCase("")) {
                String newLog = item.getLog();
                newLog += getUserName() + ", ";
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date currDate = new Date();
                String dateString = dateFormat.format(currDate);
                newLog += dateString + "\n";
                newLog += item.getAddToLog() + "\n\n";
                item.setLog(newLog);
            }
        }

    }

    /**
     * Runs onPreExecute and onPostExecute on the UI thread and doInBackground off it; the progress
     * dialog spans the whole load.
     */
    private class DownloadChecklist extends TaskRunner<String, String> {

        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
            // The upload handler is fetched before the background step, which needs it to check
            // pending uploads.
            uploadHandler = UploadHandler.getInstance(CleaningActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceHandler sh = new ServiceHandler(CleaningActivity.this);

            boolean connection = sh.internetConnection();

            String urlString = params[0];

            // While uploads are pending, the cached copy that GenerateJsonAsync rewrote with the
            // user's edits is used instead of the server copy.
            isUploading = uploadHandler.hasChecklistPendingUploads(Long.toString(theProductId));

            if (connection && !isUploading) {
                String jsonStr = sh.downloadUrl(urlString);
                if (jsonStr != null) {
                    // A successful download is cached under the request path; a null download
                    // falls through to the cache.
                    sh.saveJson(CleaningActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }

            }

            // Reached with no connection, with pending uploads or after a failed download; it may
            // return null when nothing is cached.
            return sh.loadJson(CleaningActivity.this, urlString, "");

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            ServiceHandler sh = new ServiceHandler(CleaningActivity.this);
            if (result != null) {
                // A non-null age means the JSON came from the cache, so its date is stripped
                // before parsing and offline mode is set.
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null) {
                    showLocalDataMessage(localDataAge);
                    result = sh.removeDate(result);
                    offLine = true;
                } else {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else {
                showErrorReadingChecklist();
            }
            JsonHandler jh = new JsonHandler(CleaningActivity.this);
            // Parsing still runs on a null result. The list is shown, and the send button
            // enabled, only when items were extracted.
            allItems = jh.extractCleaningsJson(result);
            if (allItems != null) {
                showButtons();
                showCheckList();
            }

        }
    }

    /**
     * Writes the edited checklist to the cache and prepares the upload data in the background,
     * then closes the activity.
     */
    private class GenerateJsonAsync extends TaskRunner<ChecklistItem, String> {

        private ServiceHandler sh;
        private JsonHandler jh;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
            jh = new JsonHandler(CleaningActivity.this);
            sh = new ServiceHandler(CleaningActivity.this);
        }

        @Override
        protected String doInBackground(ChecklistItem... params) {

            // The updated JSON overwrites the cache entry under the same path, so a later load
            // while uploads are pending shows these edits.
            String newJsonStr = jh.updateLocalCleaningJson(allItems, getUserName(), getPassword());
            String url = createUrl(theProductId);
            sh.saveJson(CleaningActivity.this, url, newJsonStr, "");
            jh.createAllCleaningJsonsToUpload(allItems, getUserName(), getPassword());
            // The result string is not read by onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            Intent intent = new Intent();
            // RESULT_OK with an empty intent only tells the caller that the checklist was sent.
            setResult(RESULT_OK, intent);
            finish();
        }
    }




}
