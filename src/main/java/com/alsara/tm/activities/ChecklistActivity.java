/*
 * Downloads the checklist for the product named in the launching intent, or reads a locally saved
 * copy when there is no connection or the product still has pending uploads, then sorts the items
 * and shows them as a list split into sections. The user picks room or chapter mode and a spinner
 * entry; together with a filter type from a separate dialog activity, these choose which entries
 * of allItems are listed under headers. Answer taps change the ChecklistItem objects, refresh the
 * counter and save the last position for each checklist type in shared preferences, so a later
 * visit reopens the same spinner entry and scroll spot. A detail screen returns an edited item,
 * which replaces its entry by question id. Sending writes the updated JSON to the local store,
 * builds the upload JSONs and closes the screen.
 */
package com.alsara.tm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsara.tm.R;
import com.alsara.tm.dialogs.FilterChecklistDialog;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.CheckListStatus;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.ChecklistRVHeader;
import com.alsara.tm.model.ChecklistRVItem;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChecklistActivity extends BaseActivity
        implements ChecklistRVItem.ChecklistItemListener, ChecklistRVHeader.ChecklistHeaderListener{
    /**
     * These request codes tell a result from the detail screen apart from a result from the filter
     * dialog in onActivityResult.
     */
    private static int REQUEST_DETAIL_CHECKLIST = 1;
    private static int REQUEST_FILTER_CHECKLIST = 2;

    private String checklistType;
    private String theProductId;
    private ArrayList<String> spinnerItems;
    private TextView obraOrSac;
    private TextView chosenProduct;
    private RecyclerView itemsListView;
    private Button roomsButton;
    private Button chaptersButton;
    private Button sendButton;
    private ImageButton filterButton;
    private TextView answerCounter;
    /**
     * Index into spinnerItems for the current room or chapter; it goes back to 0 whenever the mode
     * changes, because the spinner list is then rebuilt.
     */
    private int itemSelected;
    /**
     * True groups the list by room with chapter headers; false groups it by chapter with question
     * headers, and it also changes the sort keys used in getListItems.
     */
    private boolean showPerRoom;
    /**
     * Holds every item of the checklist once parsed, and stays null if the download or parsing
     * failed; filteredIndexes are positions into it and filteredItems are the items at those
     * positions.
     */
    private ArrayList<ChecklistItem> allItems;
    private ArrayList<Integer> filteredIndexes;
    private ArrayList<ChecklistItem> filteredItems;
    private FlexibleAdapter<ChecklistRVHeader> checklistAdapter;
    private TextView offLineMessage;
    private Spinner roomsOrChaptersSpinner;
    /**
     * Set when the shown data came from the local store; it is passed to the detail screen
     * together with the message text.
     */
    private boolean offLine = false;
    private int checklistFilterType;
    /**
     * Set by any answer change or returned detail edit, and makes a back press ask before closing.
     */
    private boolean checkListHasBeenModified;
    /**
     * Running total, over all detail returns, of photos whose uploaded flag is false; it is only
     * used in the discard warning.
     */
    private int totalNumberOfAddedImages;
    /**
     * Written by the background download when the product has pending uploads, and read to choose
     * the wording of the local data message.
     */
    private boolean isUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);

        obraOrSac = (TextView)findViewById(R.id.obra_or_sac);
        chosenProduct = (TextView)findViewById(R.id.productName);
        offLineMessage = (TextView)findViewById(R.id.off_line);
        roomsOrChaptersSpinner = (Spinner)findViewById(R.id.spinnerRoomsOrChapters);
        itemsListView = (RecyclerView)findViewById(R.id.checklist_items);
        roomsButton = (Button)findViewById(R.id.roomsButton);
        chaptersButton = (Button)findViewById(R.id.chaptersButton);
        sendButton = (Button)findViewById(R.id.sendButton);
        answerCounter = (TextView)findViewById(R.id.answerCounter);
        filterButton = (ImageButton)findViewById(R.id.filterButton);

        itemsListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The buttons stay disabled until the download result arrives and showButtons turns them
        // on, so no mode switch or send can start before allItems is set.
        disableButtons();
        checklistType = getChecklistType();
        showChecklistType();
        showProductName();
        showPerRoom = true;
        itemSelected = 0;
        checklistFilterType = 0;
        // Starts the asynchronous download; allItems, the spinner and the counter are filled only
        // in its onPostExecute.
        getChecklist();
        checkListHasBeenModified = false;
        totalNumberOfAddedImages = 0;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A send is offered only after a checklist was parsed, because every later step
                // walks allItems.
                if (allItems != null) {
                    confirmUpload();
                }
            }
        });

        roomsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching mode restarts at the first spinner entry and rebuilds the spinner from
                // allItems; the list itself is rebuilt when the spinner reports its selection.
                showPerRoom = true;
                itemSelected = 0;
                updateViewsAndButtons();
            }
        });

        chaptersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPerRoom = false;
                itemSelected = 0;
                updateViewsAndButtons();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Each selection re-filters allItems for that entry and rebuilds the adapter from scratch
        // through updateViews.
        roomsOrChaptersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSelected = position;
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Asks only when answers or details changed; otherwise the screen closes without a prompt.
        if (checkListHasBeenModified) {
            confirmDiscardChanges();
        } else {
            finish();
        }
    }

    /**
     * Passes the current filter type so the dialog can start from it; the new type comes back
     * under REQUEST_FILTER_CHECKLIST as the FILTER_TYPE extra.
     */
    private void showFilterDialog() {
        Intent intent = new Intent(this, FilterChecklistDialog.class);
        intent.putExtra("FILTER_TYPE", checklistFilterType);
        startActivityForResult(intent, REQUEST_FILTER_CHECKLIST);
    }

    private void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.discard_title);
        String message = getString(R.string.discard_message_1);
        // The image part is added only when at least one photo not yet uploaded was added; with 3
        // the message is message_1, then message_2, then "3", then message_3.
        if (totalNumberOfAddedImages > 0) {
            message += getString(R.string.discard_message_2) + totalNumberOfAddedImages + getString(R.string.discard_message_3);
        }
        builder.setMessage(message);
        // Confirming closes the screen without saving the changes; the negative button only closes
        // the dialog.
        builder.setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.discard_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void disableButtons() {
        roomsButton.setEnabled(false);
        chaptersButton.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * The button of the active mode gets the red background and is disabled, the other gets grey
     * and is enabled, so only the other mode can be chosen; with showPerRoom true, rooms is
     * disabled and chapters is enabled. Send is turned on as well.
     */
    private void showButtons() {
        int colorYellow = ContextCompat.getColor(this, R.color.colorYellowTM);
        int colorGrey = ContextCompat.getColor(this, R.color.colorGrey);
        roomsButton.setBackground((showPerRoom) ? ContextCompat.getDrawable(this, R.drawable.red_button_selector) : ContextCompat.getDrawable(this, R.drawable.grey_button_selector));
        chaptersButton.setBackground((showPerRoom) ? ContextCompat.getDrawable(this, R.drawable.grey_button_selector) : ContextCompat.getDrawable(this, R.drawable.red_button_selector));
        roomsButton.setEnabled(!showPerRoom);
        chaptersButton.setEnabled(showPerRoom);

        sendButton.setEnabled(true);
    }



    private void showSpinner() {
        // A new adapter is set on each call, then the stored index is selected again, so
        // itemSelected must be within spinnerItems.
        ArrayAdapter<String> listAdapter = new ArrayAdapter <String>(this, R.layout.select_room_item, spinnerItems);
        listAdapter.setDropDownViewResource(R.layout.select_room_dropdown_item);
        roomsOrChaptersSpinner.setAdapter(listAdapter);
        roomsOrChaptersSpinner.setSelection(itemSelected);
    }

    /**
     * Used on a mode change: the spinner entries are taken again from allItems for the new mode.
     */
    private void updateViewsAndButtons() {
        showButtons();
        JsonHandler jh = new JsonHandler(this);
        spinnerItems = jh.extractChecklistSpinnerItems(allItems, showPerRoom);
        showSpinner();
    }

    /**
     * Applies the chosen spinner entry and the filter type to allItems and rebuilds the list;
     * spinnerItems must already be filled and itemSelected must be in range.
     */
    private void updateViews() {
        JsonHandler jh = new JsonHandler(this);
        filteredIndexes = jh.filterCheckListItems(allItems, showPerRoom, spinnerItems.get(itemSelected), checklistFilterType);
        filteredItems = jh.extractFilteredCheckListItems(allItems, filteredIndexes);
        if (filteredItems == null) {
            TMprint.d(this, "TM", "ChecklistActivity updateViews filteredItems es null.");
        }
        showCheckList();
    }

    private String getToken() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserToken();
    }

    /**
     * The value picks the title, the saved status slot and the sacobra parameter of the request.
     */
    private String getChecklistType() {
        Intent intent = getIntent();
        return intent.getStringExtra("checklistType");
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
     * Compared ignoring case; any value other than sac or entrega gets the obra title.
     */
    private void showChecklistType() {
        if (checklistType.equalsIgnoreCase("sac")) {
            obraOrSac.setText(getString(R.string.sac_checklist));
        } else if (checklistType.equalsIgnoreCase("entrega")) {
            obraOrSac.setText(getString(R.string.entrega_checklist));
        } else {
            obraOrSac.setText(getString(R.string.obra_checklist));
        }
    }

    private void showProductName() {
        Intent intent = getIntent();
        String productName = intent.getStringExtra("productName");
        chosenProduct.setText(productName);
    }

    /**
     * Counts items whose answer is not 0; with 12 answered out of 40 items the text is "12/40",
     * and without data it is "- / -".
     */
    private void showAnswerCounter() {
        if (allItems != null) {
            int answeredQuestions = 0;
            for (int i = 0; i < allItems.size(); i++) {
                ChecklistItem item = allItems.get(i);
                if (item.getAnswer() != 0) {
                    answeredQuestions += 1;
                }
            }
            String result = "" + answeredQuestions + "/" + allItems.size();
            answerCounter.setText(result);
        } else {
            answerCounter.setText("- / -");
        }
    }


    /**
     * The product id is kept in a field because saved status matching, the detail screen and the
     * send task all use it.
     */
    private void getChecklist() {
        Intent intent = getIntent();
        theProductId = intent.getStringExtra("productId");
        String url = createUrl(theProductId);
        new DownloadChecklist(getUserName(), getPassword(), theProductId, checklistType).executeUI(url);
    }

    /**
     * The same path is both the request and the key for the locally saved JSON, so the send task
     * overwrites the copy that this download reads; product 57 of type sac gives
     * "tmchecklist?itemid=57&sacobra=sac".
     */
    private String createUrl(String productId) {
        return "tmchecklist?itemid=" + productId + "&" + "sacobra=" + checklistType;
    }

    /**
     * Fetches the checklist JSON off the UI thread and parses and shows it on the UI thread; its
     * fields hold the values passed in at construction.
     */
    private class DownloadChecklist extends TaskRunner<String, String> {
        private String userName;
        private String password;
        private String theProductId;
        private String checklistType;
        private String jsonData;
        private UploadHandler uploadHandler;

        public DownloadChecklist(String userName, String password, String theProductId, String checklistType) {
            this.userName = userName;
            this.password = password;
            this.theProductId = theProductId;
            this.checklistType = checklistType;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.please_wait));
            // Taken here so doInBackground can ask whether this product still has uploads waiting.
            uploadHandler = UploadHandler.getInstance(ChecklistActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JsonHandler jh = new JsonHandler(ChecklistActivity.this);
                jsonData = jh.createChecklistPostJson(userName, password, theProductId, checklistType);
                ServiceHandler sh = new ServiceHandler(ChecklistActivity.this);
                boolean connection = sh.internetConnection();

                String urlString = params[0];

                // With pending uploads the server is not asked, so the locally saved copy is read
                // even when online.
                isUploading = uploadHandler.hasChecklistPendingUploads(theProductId);
                if (connection && !isUploading) {
                    // The request body carries the credentials and product data; a non-null
                    // response is saved under the same path for later offline use.
                    String jsonStr = sh.uploadToServer(jsonData, urlString, "", ServiceHandler.RETURN_TYPE_JSONARRAY);
                    if (jsonStr != null) {
                        sh.saveJson(ChecklistActivity.this, urlString, jsonStr, "");
                        return jsonStr;
                    }
                }
                // Reached with no connection, with pending uploads or when the server gave a null
                // response.
                return sh.loadJson(ChecklistActivity.this, urlString, "");
            } catch (Exception e) {
                TMprint.writeErrorToFile(ChecklistActivity.this, e);
                e.printStackTrace();
            }
            // Any exception ends in an empty string, which onPostExecute still hands to the
            // parser.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            try {
                ServiceHandler sh = new ServiceHandler(ChecklistActivity.this);
                if (result != null) {
                    // A non-null age marks the result as local data: the message shows that age,
                    // the date is stripped before parsing and offLine is set.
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
                JsonHandler jh = new JsonHandler(ChecklistActivity.this);
                allItems = jh.extractChecklistJson(result);
                if (allItems != null) {
                    // Orders by room id, then chapter, then question record id; the signum keeps
                    // the result at -1, 0 or 1, so ids 7 and 12 give -1.
                    Collections.sort(allItems, new Comparator<ChecklistItem>() {
                        @Override
                        public int compare(ChecklistItem i1, ChecklistItem i2) {
                            int c;
                            c = i1.getRoomId().compareTo(i2.getRoomId());
                            if (c != 0) return c;
                            c = i1.getChapter().compareTo(i2.getChapter());
                            if (c != 0) return c;
                            return (int) Math.signum(i1.getQuestionRecId() - i2.getQuestionRecId());
                        }
                    });
                } else {
                    showErrorReadingChecklist();
                }

                // Mode and spinner entry come from the last status saved for this checklist type;
                // findLastSpinnerItem only uses it when it belongs to this product.
                CheckListStatus status = getLastStatus();

                showPerRoom = status.isShowPerRooms();
                spinnerItems = jh.extractChecklistSpinnerItems(allItems, showPerRoom);
                itemSelected = findLastSpinnerItem(status);
                // Setting the spinner here is what leads to the first list build, through its
                // selection callback.
                showButtons();
                showSpinner();
                showAnswerCounter();
            } catch (Exception e) {
                TMprint.writeErrorToFile(ChecklistActivity.this, e);
                showErrorReadingChecklist();
            }
        }

    }

    /**
     * A new adapter is built on every call, showing headers from the start and keeping them sticky
     * while scrolling.
     */
    private void showCheckList() {
        checklistAdapter = new FlexibleAdapter<>( getListItems());
        itemsListView.setAdapter(checklistAdapter);
        checklistAdapter.setDisplayHeadersAtStartUp(true);
        checklistAdapter.setStickyHeaders(true);

        // findLastSelection expands the section with the last answered item and returns a
        // position; one more step back leaves a row above it in view, while 0 stays 0.
        CheckListStatus status = getLastStatus();
        int position = findLastSelection(status);
        if (position > 0) position--;

        checklistAdapter.notifyDataSetChanged();

        itemsListView.scrollToPosition(position);
    }

    /**
     * Turns filteredItems into headers with child rows; the sort comes first so items with the
     * same header text sit next to each other.
     */
    private ArrayList<ChecklistRVHeader> getListItems() {
        ArrayList<ChecklistRVHeader> headers = new ArrayList<>();
        ChecklistRVHeader lastItem = null;
        Collections.sort(filteredItems, new Comparator<ChecklistItem>() {
            @Override
            public int compare(ChecklistItem i1, ChecklistItem i2) {
                int c;
                // Room mode orders by room and chapter, chapter mode by chapter, question and
                // room, both ignoring case; ties fall back to question record id.
                if (showPerRoom) {
                    c = i1.getRoomId().compareToIgnoreCase(i2.getRoomId());
                    if (c != 0) return c;
                    c = i1.getChapter().compareToIgnoreCase(i2.getChapter());
                    if (c != 0) return c;
                } else {
                    c = i1.getChapter().compareToIgnoreCase(i2.getChapter());
                    if (c != 0) return c;
                    c = i1.getQuestion().compareToIgnoreCase(i2.getQuestion());
                    if (c != 0) return c;
                    c = i1.getRoomId().compareToIgnoreCase(i2.getRoomId());
                    if (c != 0) return c;
                }
                return (int)Math.signum(i1.getQuestionRecId() - i2.getQuestionRecId());
            }
        });

        // A new header starts whenever the header text differs from the previous item's: the
        // chapter in room mode, the question in chapter mode.
        for (ChecklistItem filteredItem : filteredItems) {
            String headerCad;
            if (showPerRoom) {
                headerCad = filteredItem.getChapter();
            } else {
                headerCad = filteredItem.getQuestion();
            }

            if ((lastItem == null) || (!headerCad.equals(lastItem.getName()))) {
                lastItem = new ChecklistRVHeader(headerCad, showPerRoom, this);
                headers.add(lastItem);
                lastItem.minPreguntaId = filteredItem.getQuestionRecId();
            }
            // Cada cabecera guarda el menor id de pregunta de sus elementos
            if (filteredItem.getQuestionRecId() < lastItem.minPreguntaId) {
                lastItem.minPreguntaId = filteredItem.getQuestionRecId();
            }
            lastItem.addSubItem(new ChecklistRVItem(filteredItem, showPerRoom, this, lastItem));
        }
        // In chapter mode the question headers are reordered by their smallest question record id,
        // so a header with minimum 12 comes before one with minimum 30 whatever their text.
        if (!showPerRoom) {
            Collections.sort(headers, new Comparator<ChecklistRVHeader>() {
                @Override
                public int compare(ChecklistRVHeader i1, ChecklistRVHeader i2) {
                    return (int) Math.signum(i1.minPreguntaId - i2.minPreguntaId);
                }
            });
        }

        return headers;
    }

    /**
     * Each checklist type has its own saved status slot, chosen the same way as in saveStatus.
     */
    private CheckListStatus getLastStatus() {
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);

        CheckListStatus status;
        if (checklistType.equalsIgnoreCase("sac")) {
            status = sp.getLastAnsweredChecklistSACItem();
        } else if (checklistType.equalsIgnoreCase("entrega")) {
            status = sp.getLastAnsweredChecklistDeliveryItem();
        } else {
            status = sp.getLastAnsweredChecklistItem();
        }
        return status;
    }

    /**
     * Matches only when the saved product id equals this one, ignoring case, and a child has the
     * saved question id. For the first two children it subtracts the child index and otherwise
     * subtracts 1; child 1 at position 9 gives 8 and child 5 at position 20 gives 19. No match
     * gives 0.
     */
    private int findLastSelection(CheckListStatus status) {
            List<ChecklistRVHeader> items = checklistAdapter.getCurrentItems();
            for (ChecklistRVHeader secction: items) {
                List<ChecklistRVItem> childs =  secction.getSubItems();
                for (int i=0; i<childs.size(); i++) {
                    ChecklistRVItem child = childs.get(i);
                    if ((theProductId.equalsIgnoreCase(status.getProductId())) &&
                            ((child.getModel().getQuestionRecId() == status.getId()))) {
                        // The section is expanded before its item positions are read, so the row
                        // can be scrolled to.
                        checklistAdapter.expand(secction);
                        if (i < 2) {
                            // Si está cercano al principo de la sección, la mejor posición es
                            // la propia sección
                            return checklistAdapter.getSectionItemPositions(secction).get(i) - i;
                        } else {
                            // Si no, el item anterior
                            return checklistAdapter.getSectionItemPositions(secction).get(i) - 1;
                        }
                    }
                }
            }
            return 0;
    }

    // Tengo que actualizar checklistAdapter para el item modificado, si es que lo ha modificado
    private void updateListElement(ChecklistItem modifiedItem) {
        TMprint.d(this, "TM", "private void updateListElement(ChecklistItem modifiedItem)");
        if (checklistAdapter == null) {
            TMprint.d(this, "TM", "checklistAdapter is null y no debería pasar porque ahora va a fallar el checklistAdapter.getExpandedItems().");
        }
        // Walks only the expanded headers and puts the edited model into the child with the same
        // question id, so the visible row shows the returned data.
        List<ChecklistRVHeader> items = checklistAdapter.getExpandedItems();
        for (ChecklistRVHeader secction: items) {
            List<ChecklistRVItem> childs =  secction.getSubItems();
            for (int i=0; i<childs.size(); i++) {
                ChecklistRVItem child = childs.get(i);
                if (child.getModel().getQuestionRecId() == modifiedItem.getQuestionRecId()) {
                    child.setModel(modifiedItem);
                }
            }
        }
    }

    /**
     * Returns the first entry whose text equals the saved text, ignoring case, and only when the
     * saved status belongs to this product; otherwise 0.
     */
    private int findLastSpinnerItem(CheckListStatus status) {
        for (int i = 0; i < spinnerItems.size(); i++) {
            if ((theProductId.equalsIgnoreCase(status.getProductId())) &&
                (spinnerItems.get(i).equalsIgnoreCase(status.getSpinnerItemText()))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Saves the product, question id, mode and text of the spinner entry now shown, which are the
     * keys findLastSpinnerItem and findLastSelection compare on the next visit.
     */
    private void saveStatus(ChecklistItem item){
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);
        int spinnerPosition = roomsOrChaptersSpinner.getSelectedItemPosition();
        CheckListStatus status = new CheckListStatus(theProductId, item.getQuestionRecId(), showPerRoom, spinnerItems.get(spinnerPosition));

        if (checklistType.equalsIgnoreCase("sac")) {
            sp.setLastAnsweredChecklistSACItem(status);
        } else if (checklistType.equalsIgnoreCase("entrega")) {
            sp.setLastAnsweredChecklistDeliveryItem(status);
        } else {
            sp.setLastAnsweredChecklistItem(status);
        }
    }

    /**
     * The age is added to a fixed phrase, whose wording depends only on whether pending uploads
     * caused the local read.
     */
    private void showLocalDataMessage(String localDataAge) {
        String txt;
        if (isUploading) {
            txt = "Enviando, trabajando con datos almacenados hace " + localDataAge;
        } else {
            txt = "OFF-LINE, trabajando con datos almacenados hace " + localDataAge;
        }
        offLineMessage.setText(txt);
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
     * Answer codes as used here are 0 for none, 2 for OK, 1 for KO and 3 for NA; tapping OK on an
     * OK item clears it to 0, and any other answer becomes 2. The counter is refreshed and the
     * position saved after each tap.
     */
    @Override
    public void onOkPressed(ChecklistItem item) {
        checkListHasBeenModified = true;
        int newAnswer;
        if (item.getAnswer() == 2) {
            newAnswer = 0;
        } else {
            newAnswer = 2;
        }
        item.setAnswer(newAnswer);
        checklistAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(item);
    }

    /**
     * Same toggle as OK with code 1: an answer of 1 goes to 0, any other answer becomes 1.
     */
    @Override
    public void onKoPressed(ChecklistItem item) {
        checkListHasBeenModified = true;
        int newAnswer;
        if (item.getAnswer() == 1) {
            newAnswer = 0;
        } else {
            newAnswer = 1;
        }
        item.setAnswer(newAnswer);
        checklistAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(item);
    }

    /**
     * Same toggle with code 3: an answer of 3 goes to 0, any other answer becomes 3.
     */
    @Override
    public void onNaPressed(ChecklistItem item) {
        checkListHasBeenModified = true;
        int newAnswer;
        if (item.getAnswer() == 3) {
            newAnswer = 0;
        } else {
            newAnswer = 3;
        }
        item.setAnswer(newAnswer);
        checklistAdapter.notifyDataSetChanged();
        showAnswerCounter();
        saveStatus(item);
    }

    /**
     * Only children with no answer or NA are changed: if the header's NA was on they become 0,
     * otherwise 3, while OK and KO answers stay. The modified flag is set only when a child
     * changed, and the first child's position is saved.
     */
    @Override
    public void onHeaderNaPressed(ChecklistRVHeader header) {
        List<ChecklistRVItem> childs =  header.getSubItems();
        boolean previousState = header.isNaEnabled();
        ChecklistItem firsChild = null;
        for (ChecklistRVItem child: childs) {
            if (firsChild == null) {
                firsChild = child.getModel();
            }
            if ((child.getModel().getAnswer() == 0) ||
                    (child.getModel().getAnswer() == 3)) {
                checkListHasBeenModified = true;
                child.getModel().setAnswer(previousState ? 0 : 3);
            }
        }
        checklistAdapter.notifyDataSetChanged();
        showAnswerCounter();
        if (firsChild != null) saveStatus(firsChild);
    }

    /**
     * The position is saved first, then the item alone goes as JSON to the detail screen with the
     * product data and, when offline, the current message text.
     */
    @Override
    public void onPlusPressed(ChecklistItem item) {
        saveStatus(item);

        JsonHandler jh = new JsonHandler(this);
        String jsonStr = jh.createJsonWithOneItemData(item);
        Intent intent = new Intent(this, DetailChecklistActivity.class);
        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_CHECKLIST);
        intent.putExtra("jsonStr", jsonStr);
        intent.putExtra("productName", getIntent().getStringExtra("productName"));
        intent.putExtra("theProductId", theProductId);
        intent.putExtra("off_line", offLine);
        if (offLine) {
            intent.putExtra("off_line_message", offLineMessage.getText().toString());
        }
        startActivityForResult(intent, REQUEST_DETAIL_CHECKLIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen returns one item as JSON; only its first element is used.
        if (requestCode == REQUEST_DETAIL_CHECKLIST) {
            if (resultCode == RESULT_OK) {
                String jsonStr = data.getStringExtra("json_string");
                JsonHandler jh = new JsonHandler(this);
                ArrayList<ChecklistItem> items = jh.extractChecklistJson(jsonStr);
                // items solo debería tener un elemento en este caso
                ChecklistItem modifiedItem = items.get(0);
                // Counts the photos whose uploaded flag is false, so flags true, false, false add
                // 2 to the total.
                int addedImages = 0;
                ArrayList<Boolean> filesUploaded = modifiedItem.getLocalPhotosUploaded();
                for (int i=0; i< filesUploaded.size(); i++) {
                    if (!((filesUploaded.get(i)).booleanValue())) {
                        addedImages += 1;
                    }
                }
                totalNumberOfAddedImages += addedImages;

                checkListHasBeenModified = true;
                // The item is flagged as detail-modified, then replaces its entry in allItems by
                // question id and its model in the expanded rows.
                modifiedItem.setDetailModified(true);
                replaceModifiedItem(modifiedItem);
                updateListElement(modifiedItem);
                if (filteredItems == null) {
                    TMprint.d(this, "TM", "ChecklistActivity onActivityResult filteredItems es null.");
                }
                // filteredItems is refilled in place from the unchanged indexes, then the adapter
                // is told to redraw.
                filteredItems.clear();
                filteredItems.addAll(jh.extractFilteredCheckListItems(allItems, filteredIndexes));

                checklistAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_FILTER_CHECKLIST) {
            if (resultCode == RESULT_OK) {
                // The filter is applied only when the spinner has entries, because itemSelected
                // indexes spinnerItems; the adapter is then rebuilt.
                if ((spinnerItems != null) && (!spinnerItems.isEmpty())) {
                    checklistFilterType = data.getIntExtra("FILTER_TYPE", 0);
                    JsonHandler jh = new JsonHandler(this);
                    filteredIndexes = jh.filterCheckListItems(allItems, showPerRoom, spinnerItems.get(itemSelected), checklistFilterType);
                    filteredItems = jh.extractFilteredCheckListItems(allItems, filteredIndexes);
                    showCheckList();
                }
            }
        }
    }

    /**
     * Linear search by question record id; the first match is replaced, and with no match allItems
     * stays as it is.
     */
    private void replaceModifiedItem(ChecklistItem modifiedItem) {
        int index = -1;
        if (allItems == null) {
            TMprint.d(this, "TM", "ChecklistActivity allItems is null");
        }
        // Buscar el elemento en el array checklist y reemplazarlo por modifiedItem.
        for (int i=0; (allItems != null) && (i < allItems.size()); i++) {
            if (allItems.get(i).getQuestionRecId() == modifiedItem.getQuestionRecId()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            allItems.set(index, modifiedItem);
        }
    }

    /**
     * Title and message depend on whether every item has an answer, but sending is allowed either
     * way.
     */
    private void confirmUpload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        boolean full = checkAllItemsAnswered();
        builder.setTitle((full ? R.string.full_checklist : R.string.incomplete_checklist));
        builder.setMessage(full ? R.string.full_checklist_message : R.string.incomplete_checklist_message);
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
     * Returns false at the first item with answer 0; an empty list counts as fully answered.
     */
    private boolean checkAllItemsAnswered() {
        for (int i = 0; i < allItems.size(); i++) {
            ChecklistItem item = allItems.get(i);
            if (item.getAnswer() == 0) {
                return false;
            }
        }
        return true;
    }

   /**
    * Runs after the user confirms a send: it writes local data and the upload JSONs in the
    * background, then returns RESULT_OK and closes.
    */
   private class GenerateJsonAsync extends TaskRunner<ChecklistItem, String> {
        private JsonHandler jh;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.please_wait));
            jh = new JsonHandler(ChecklistActivity.this);
        }

        @Override
        protected String doInBackground(ChecklistItem... params) {
            // The current answers are saved under the same key the download reads, the upload
            // JSONs are built, and the store is written again so it matches allItems as they stand
            // after that call.
            String newJsonStr = jh.updateLocalJson(allItems, theProductId, checklistType);
            String url = createUrl(theProductId);
            ServiceHandler sh = new ServiceHandler(ChecklistActivity.this);
            sh.saveJson(ChecklistActivity.this, url, newJsonStr, "");
            jh.createAllJsonsToUpload(allItems, theProductId, checklistType, getUserName(), getPassword());
            newJsonStr = jh.updateLocalJson(allItems, theProductId, checklistType);
            sh.saveJson(ChecklistActivity.this, url, newJsonStr, "");
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // The result carries no data; only RESULT_OK tells the caller that the checklist was
            // sent.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Logs are updated on the UI thread before the task starts, so the saved and uploaded JSON
     * include the appended text.
     */
    private void sendChecklist() {
        updateLogs();
        GenerateJsonAsync gj = new GenerateJsonAsync();
        gj.executeUI();
    }

    /**
     * Adds each item's pending log text to its log followed by a blank line, so a log "A" with "B"
     * to add becomes "AB\n\n"; items with nothing to add are left as they are.
     */
    private void updateLogs() {
        for (int i = 0; i < allItems.size(); i++) {
            ChecklistItem item = allItems.get(i);
            if (!(item.getAddToLog().equalsIgnoreCase(""))) {
                String newLog = item.getLog();
                newLog += item.getAddToLog() + "\n\n";
                item.setLog(newLog);
            }
        }
    }
}
