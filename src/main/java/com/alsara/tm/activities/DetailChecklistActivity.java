/*
 * Shows one inspection entry and lets the user work on its comments and attached documents. The
 * entry is a checklist item, cleaning, customizing or reform, incidence or reception item, chosen
 * by the "windowType" extra. onCreate reads the entry from intent extras (JSON text or a
 * serialized object) and turns its comment log into a list of entries. It then builds a horizontal
 * strip of documents: local photo paths first, then server file ids fetched by the
 * DownloadDocument background task. Dialogs and the drawing screen are separate activities whose
 * answers return through onActivityResult, keyed by the REQUEST_ codes, and all change the
 * in-memory entry and the shared checklistDocuments list. The edited entry leaves the activity
 * only when okPressed puts it into the result intent and finishes; pressing back after changes
 * asks before dropping them.
 */
package com.alsara.tm.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsara.tm.R;
import com.alsara.tm.adapters.ChecklistDetailTextAdapter;
import com.alsara.tm.adapters.ImageListAdapter;
import com.alsara.tm.dialogs.DocumentActionsDialog;
import com.alsara.tm.dialogs.NewCommentDialog;
import com.alsara.tm.dialogs.NewPhotoDialog;
import com.alsara.tm.handlers.ImageHandler;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.TMFileHandler;
import com.alsara.tm.model.ChecklistDocument;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.ChecklistTextItem;
import com.alsara.tm.model.CleaningItem;
import com.alsara.tm.model.CustomizingItem;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.ReceptionItem;
import com.alsara.tm.utils.ChecklistTextUtils;
import com.alsara.tm.utils.FileUtils;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DetailChecklistActivity extends BaseActivity {
    /**
     * Values of the "windowType" extra. Each value selects which one of the five entry fields gets
     * filled and which getters every switch in this class reads and writes.
     */
    public static final int WINDOW_CHECKLIST = 0;
    public static final int WINDOW_CLEANINGS = 1;
    public static final int WINDOW_CUSTOMIZINGS = 2;
    public static final int WINDOW_INCIDENCES = 3;
    public static final int WINDOW_RECEPTION = 4;
    /**
     * Request codes given to startActivityForResult. They must stay distinct because
     * onActivityResult dispatches every returning screen on this one number.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_DESCRIPTION = 2;
    static final int REQUEST_NEW_COMMENT = 3;
    static final int REQUEST_EDIT_COMMENT = 4;
    static final int REQUEST_DOCUMENT_ACTION = 5;
    static final int REQUEST_DRAW = 6;
    /**
     * Request code for the permission request made in onCreate, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 10;
    /**
     * Storage and camera permissions, asked for together in one request each time the screen is
     * created.
     */
    private static String[] PERMISSIONS_TO_REQUEST = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private static long LOCAL_PHOTO = -1;
    /**
     * Only the field matching windowType is set by getTheItem and the rest stay null, so code that
     * reads one of them has to sit inside the matching switch case.
     */
    private ChecklistItem theCheckItem;
    private String theProductId;
    private CleaningItem theCleanItem;
    private CustomizingItem theCustomItem;
    private Incidence theIncidenceItem;
    private ReceptionItem theReceptionItem;
    /**
     * Read only for cleaning windows. It selects which cleaning type is pulled out of the JSON,
     * and okPressed sends it back so the caller knows where the entry belongs.
     */
    private int cleaningType;
    /**
     * Set once from the intent before anything else is loaded; every later switch depends on it.
     */
    private int windowType;
    private Button plusButton;
    private Button okButton;
    private Button commentButton;
    private TextView roomName;
    private TextView itemName;
    private TextView productName;
    private View blankSpaceView;
    private RecyclerView imageRecyclerView;
    /**
     * Server ids of documents deleted on this screen; okPressed appends them to the entry's own
     * to-delete list.
     */
    private ArrayList<String> documentsToDelete;
    /**
     * Backing list of the image strip adapter. Its indices are the positions sent to the action
     * dialog and DrawActivity, so removing an entry shifts every later position down by one.
     */
    private ArrayList<ChecklistDocument> checklistDocuments;
    /**
     * Set by any added photo, comment change, drawing or deletion; onBackPressed uses it to choose
     * between finishing at once and asking to discard.
     */
    private boolean checkListHasBeenModified;
    /**
     * Photos taken here minus the new photos deleted again. It is shown in the discard message
     * only when it is above zero.
     */
    private int totalNumberOfAddedImages;
    private ImageButton infoButton;
    /**
     * Read from the intent only for customizing windows. They select which of the customizing
     * entry's three comment logs and photo lists are used: sacView wins over worksView, and when
     * both are false the reform/audit set is used.
     */
    private boolean worksView;
    private boolean sacView;
    private ImageListAdapter adapter;
    private ListView textLogList;
    private LinearLayout commentsLayout;
    /**
     * One entry per comment block of the log. Its positions are the indices that editComment sends
     * out and modifyComment gets back.
     */
    private ArrayList<ChecklistTextItem> textItems;
    private TextView offLineMessage;
    private boolean canEdit = true;
    /**
     * Comes from the "off_line" extra. When true, DownloadDocument skips the network and only
     * loads stored copies.
     */
    private boolean offLine;
    /**
     * Only chooses the wording of the stored-data banner in showLocalDataMessage.
     */
    private boolean isUploading = false;

    /**
     * Absolute path from the last createImageFile call. The camera writes to it and
     * addImageDocument reads it, so no other createImageFile call may come between taking a photo
     * and adding it.
     */
    private String mCurrentPhotoPath;
    /**
     * Server ids of server images that were replaced by a drawn local copy.
     */
    private ArrayList<String> imagesWithDrawings;
    /**
     * One upload flag per local photo, in the same order as the photo paths. It is filled only for
     * checklist windows and stays null for the other window types.
     */
    private ArrayList<Boolean> checklistDocumentsUploaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_check_detail);

        //A veces no hay que permitir edicion: importante.
        canEdit = getIntent().getBooleanExtra("canEdit", true);

        // windowType must be known before the customizing flags are read and before getTheItem,
        // showData and getImages run, because all of them switch on it.
        getWindowType();

        // requestPermissions does not wait for an answer, so the rest of onCreate runs while the
        // permission prompt is still open.
        ActivityCompat.requestPermissions(DetailChecklistActivity.this, PERMISSIONS_TO_REQUEST, REQUEST_PERMISSIONS);

        // Read and stored but not used elsewhere in this class.
        theProductId = getIntent().getStringExtra("theProductId");

        productName = (TextView) findViewById(R.id.productName);
        roomName = (TextView) findViewById(R.id.roomName);
        itemName = (TextView) findViewById(R.id.itemName);
        textLogList = (ListView) findViewById(R.id.textLogList);
        offLineMessage = (TextView) findViewById(R.id.off_line);

        infoButton = (ImageButton) findViewById(R.id.infoButton);
        plusButton = (Button) findViewById(R.id.plus_button);
        okButton = (Button) findViewById(R.id.ok_button);
        commentButton = (Button) findViewById(R.id.comment_button); //Add button for comments
        commentsLayout = (LinearLayout) findViewById(R.id.comment_layout);
        blankSpaceView = findViewById(R.id.blankSpaceView);

        // The strip's layout manager and adapter are attached later, in getImages.
        imageRecyclerView = (RecyclerView) findViewById(R.id.imageListView);
        imageRecyclerView.setHasFixedSize(true);

        // Puts the add-document and add-comment icons at the left of their buttons.
        InterfaceUtils iu = new InterfaceUtils();
        iu.addImageToButton(plusButton, ContextCompat.getDrawable(this, R.drawable.icon_add_document), InterfaceUtils.IMAGE_LEFT);
        iu.addImageToButton(commentButton, ContextCompat.getDrawable(this, R.drawable.icon_add_text_comment), InterfaceUtils.IMAGE_LEFT); //Add comment icon



        // The view flags matter only for customizing entries; for other windows they keep their
        // default false.
        if (windowType == WINDOW_CUSTOMIZINGS) {
            worksView = isWorksView();
            sacView = isSacView();
        }

        //For text log
        textItems = new ArrayList<ChecklistTextItem>();

        // The info button works whatever canEdit says, since it only shows text.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        //A veces no hay que permitir edicion: importante.
        if (canEdit) {
            // The add, OK, comment and edit-comment controls are enabled only here, so in
            // read-only mode the entry cannot be changed or returned through okPressed.
            plusButton.setVisibility(View.VISIBLE);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newPhoto();
                }
            });

            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okPressed();
                }
            });

            //Add button for comments
            commentButton.setVisibility(View.VISIBLE);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentPressed();
                }
            });

            // A list position maps straight to textItems because showFullLog builds the adapter on
            // that same list.
            textLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    editComment(textItems.get(position), position);
                }
            });
        }

        // Taps on documents work in read-only mode too; canEdit goes to the action dialog in
        // showDocumentActions. Long presses are given an empty handler.
        imageRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), imageRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                showDocumentActions(position);
            }

            @Override
            public void onLongClick(View view, int position) {}
        }));


        // Starts with the keyboard hidden, and focus goes to the product name rather than to an
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        productName.requestFocus();


        // The order matters. checkOffLineData sets offLine before getImages starts downloads that
        // read it, and getTheItem fills the entry that showData and getImages read.
        checkOffLineData();
        showProductName();
        getTheItem();
        showData();
        getImages(); //Include online load
        // These are set after loading. Documents already on the entry are added without touching
        // the counters or the modified flag, so the screen starts unmodified.
        imagesWithDrawings = new ArrayList<String>();

        documentsToDelete = new ArrayList<String>();
        checkListHasBeenModified = false;
        totalNumberOfAddedImages = 0;

    }

    /**
     * Receives the answer to the request from onCreate. The grant is read for REQUEST_PERMISSIONS,
     * but no field of the activity changes here.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch(permsRequestCode){
            case REQUEST_PERMISSIONS:
                boolean read = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Finishing without setResult returns RESULT_CANCELED to the caller, so nothing edited here is
     * passed back.
     */
    @Override
    public void onBackPressed(){
        if(checkListHasBeenModified){
            confirmDiscardChanges();

        }else{
            finish();
        }
    }

    private void getWindowType(){
        // With no "windowType" extra, the screen behaves as a checklist item.
        windowType = getIntent().getIntExtra("windowType", WINDOW_CHECKLIST  );
    }

    /**
     * The positive button finishes without a result, dropping all edits; the negative button only
     * closes the dialog. Example: with 2 photos added, the message is discard_message_1 +
     * discard_message_2 + "2" + discard_message_3.
     */
    private void confirmDiscardChanges(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discard_title);
        String message = getString(R.string.discard_message_1);
        if(totalNumberOfAddedImages > 0){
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
        builder.create().show();
    }

    /**
     * Sets offLine and shows the caller's "off_line_message" banner text when the entry was loaded
     * from stored data.
     */
    private void checkOffLineData(){
        Intent intent = getIntent();
        offLine = intent.getBooleanExtra("off_line", false);

        if(offLine){
            offLineMessage.setText(intent.getStringExtra("off_line_message"));
            offLineMessage.setVisibility(View.VISIBLE);
        }else{
            offLineMessage.setVisibility(View.GONE);
        }

    }

    private boolean isWorksView(){
        return getIntent().getBooleanExtra("isWorksView", false);
    }

    private boolean isSacView(){
        return getIntent().getBooleanExtra("isSac", false);
    }

    /**
     * A missing "productName" extra leaves the text view empty.
     */
    private void showProductName(){
        Intent intent = getIntent();
        String texto = intent.getStringExtra("productName");
        productName.setText(texto);
    }

    /**
     * Checklist and customizing JSON is parsed as a list and only its first element is kept, so
     * the JSON must yield at least one entry or get(0) throws. For customizing entries the
     * "reform" extra picks the parser. Incidences and receptions arrive already built as
     * serializable extras.
     */
    private void getTheItem(){
        String jsonStr = getIntent().getStringExtra("jsonStr");
        JsonHandler jh = new JsonHandler(DetailChecklistActivity.this);
        switch (windowType){
            case WINDOW_CHECKLIST:
                ArrayList<ChecklistItem> checkItems = jh.extractChecklistJson(jsonStr);
                theCheckItem = checkItems.get(0);

                break;
            case WINDOW_CLEANINGS:
                // cleaningType defaults to 0 when the caller does not send it.
                cleaningType = getIntent().getIntExtra("cleaningType", 0);
                theCleanItem = jh.extractOneCleaningTypeJson(jsonStr, cleaningType);
                break;
            case WINDOW_CUSTOMIZINGS:
                boolean reform = getIntent().getBooleanExtra("reform", false);
                ArrayList<CustomizingItem> cuItems;
                if(reform){
                    cuItems = jh.extractReformsJson(jsonStr);
                }else{
                    cuItems = jh.extractCustomizingsJson(jsonStr);
                }

                theCustomItem = cuItems.get(0);
                break;
            case WINDOW_INCIDENCES:
                theIncidenceItem = (Incidence)getIntent().getSerializableExtra("incidence");
                break;
            case WINDOW_RECEPTION:
                theReceptionItem = (ReceptionItem)getIntent().getSerializableExtra("reception");
                break;
        }
    }

    /**
     * Fills the two header lines from the entry, then builds the comment list. Only incidences
     * show the extra blank space view.
     */
    private void showData(){
        switch (windowType){
            case WINDOW_CHECKLIST:
                roomName.setText(theCheckItem.getRoomId());
                itemName.setText(theCheckItem.getQuestion());
                break;
            case WINDOW_CLEANINGS:
                roomName.setText("LIMPIEZAS");
                itemName.setText(theCleanItem.getQuestion());
                break;
            case WINDOW_CUSTOMIZINGS:
                roomName.setText(theCustomItem.isReformItem() ? "REFORMA" : "PERSONALIZACIÓN");
                itemName.setText(theCustomItem.getQuestion());
                break;
            case WINDOW_INCIDENCES:
                blankSpaceView.setVisibility(View.VISIBLE);
                roomName.setText("Incidencia número: " + theIncidenceItem.getDetailId());
                itemName.setText(theIncidenceItem.getType());
                break;
            case WINDOW_RECEPTION:
                roomName.setText("Aditoría checklist SAC - recepción");
                itemName.setText("Comentarios y documentos");
                break;
        }

        // Runs last because it reads the entry that getTheItem filled and the header logic set up.
        showFullLog();

    }

    /**
     * Merges any pending text into the stored log, writes the merged log back, clears the pending
     * text, then splits the log into list entries. Clearing the pending text is what keeps a
     * second call from adding the same comment twice. Example: log "A\n\nB\n\n" with pending "C"
     * becomes "A\n\nB\n\nC\n\n", which splits into three entries, A, B and C.
     */
    private void showFullLog(){
        String fullText = "";
        String log;
        String addToLog;
        switch (windowType){
            case WINDOW_CHECKLIST:
                // A log that ChecklistTextUtils flags is rewritten first, and the rewritten form
                // is stored back on the entry before the merge.
                if(ChecklistTextUtils.logNeedsFormatting(theCheckItem.getLog())){
                    theCheckItem.setLog(ChecklistTextUtils.reformatLog(theCheckItem.getLog()));
                }
                fullText = createFullText(theCheckItem.getLog(), theCheckItem.getAddToLog());
                theCheckItem.setLog(fullText);
                theCheckItem.setAddToLog("");
                break;
            case WINDOW_CLEANINGS:
                if(ChecklistTextUtils.logNeedsFormatting(theCleanItem.getLog())){
                    theCleanItem.setLog(ChecklistTextUtils.reformatLog(theCleanItem.getLog()));
                }
                fullText = createFullText(theCleanItem.getLog(), theCleanItem.getAddToLog());
                theCleanItem.setLog(fullText);
                theCleanItem.setAddToLog("");
                break;
            case WINDOW_CUSTOMIZINGS:
                // Reads and writes must take the same sacView/worksView branch, so the merged text
                // goes back to the same comment log it was read from.
                if(sacView){
                    log = theCustomItem.getCommentSAC();
                    addToLog = theCustomItem.getAddCommentSAC();
                }else if(worksView){
                    log = theCustomItem.getCommentWorks();
                    addToLog = theCustomItem.getAddCommentWorks();
                }else{
                    log = theCustomItem.getCommentReforms();
                    addToLog = theCustomItem.getAddCommentReforms();
                }

                if(ChecklistTextUtils.logNeedsFormatting(log)) {
                    log = ChecklistTextUtils.reformatLog(log);
                    if(sacView){
                        theCustomItem.setCommentSAC(log);
                    }else if(worksView){
                        theCustomItem.setCommentWorks(log);
                    }else{
                        theCustomItem.setCommentReforms(log);
                    }
                }

                fullText = createFullText(log, addToLog);

                if(sacView){
                    theCustomItem.setCommentSAC(fullText);
                    theCustomItem.setAddCommentSAC("");
                }else if(worksView){
                    theCustomItem.setCommentWorks(fullText);
                    theCustomItem.setAddCommentWorks("");
                }else{
                    theCustomItem.setCommentReforms(fullText);
                    theCustomItem.setAddCommentReforms("");
                }
                break;

            // Incidences have no comment log here. The comment controls are hidden and the empty
            // text gives an empty list.
            case WINDOW_INCIDENCES:
                fullText = "";
                commentButton.setVisibility(View.GONE);
                commentsLayout.setVisibility(View.GONE);
                break;

            case WINDOW_RECEPTION:
                if(ChecklistTextUtils.logNeedsFormatting(theReceptionItem.getLog())){
                    theReceptionItem.setLog(ChecklistTextUtils.reformatLog(theReceptionItem.getLog()));
                }
                fullText = createFullText(theReceptionItem.getLog(), theReceptionItem.getAddToLog());
                theReceptionItem.setLog(fullText);
                theReceptionItem.setAddToLog("");
                break;
        }

        //Assign items to adapter to show them in the list
        textItems = new ArrayList<ChecklistTextItem>();
        // String.split drops trailing empty strings, and the length check drops empty blocks in
        // the middle. Example: "A\n\n\n\nB\n\n" gives A and B only.
        String[]  fullItems = fullText.split("\n\n");
        for(int i=0; i<fullItems.length; i++){
            if(fullItems[i].length() > 0){
                textItems.add(new ChecklistTextItem(fullItems[i]));
            }
        }

        // A new adapter replaces the old one on every rebuild, so the list always shows the
        // current textItems.
        ChecklistDetailTextAdapter adapter = new ChecklistDetailTextAdapter(DetailChecklistActivity.this, textItems);
        textLogList.setAdapter(adapter);
    }

    /**
     * Appends the pending text followed by a blank-line separator, the same separator showFullLog
     * splits on. Empty pending text returns the log unchanged. textToAdd must not be null, since
     * equalsIgnoreCase is called on it.
     */
    private String createFullText(String log, String textToAdd){
        String newLog = log;

        if(!textToAdd.equalsIgnoreCase("")){
            newLog = newLog + textToAdd + "\n\n";
        }

        return newLog;
    }




    /**
     * Asks LoginHandler for the logged-in user's name.
     */
    private String getUserName(){
        LoginHandler lh = new LoginHandler(DetailChecklistActivity.this);
        return lh.getUserName();
    }

    /**
     * Builds the info text for the entry. Only checklist and customizing entries have one; the
     * other window types show an empty message.
     */
    private void showInfoDialog(){
        String message = "";
        String dependenceId;
        String responseId;
        switch (windowType) {
            case WINDOW_CHECKLIST:
                message = theCheckItem.getDescription();
                break;
            case WINDOW_CLEANINGS:
                message = "";
                break;
            case WINDOW_CUSTOMIZINGS:
                message = theCustomItem.getDescription();
                // An empty customizing description is shown as "Sin descripción".
                if(message.isEmpty()) message = "Sin descripción";
                dependenceId = theCustomItem.getDependenciaId();
                responseId = theCustomItem.getRespuestaId();
                // Reform entries add the dependence id on a new line; other customizing entries
                // put the response id in front. Example: description "X" with response id "12"
                // shows "12 - X"; a reform with dependence id "D" shows "X\nD".
                if(theCustomItem.isReformItem()){
                    if(!dependenceId.isEmpty()){
                        message = message + "\n" + dependenceId;
                    }
                }else{
                    if(!responseId.isEmpty()){
                        message = responseId + " - " + message;
                    }
                }
                break;
            case WINDOW_INCIDENCES:
                message = "";
                break;
            case WINDOW_RECEPTION:
                message = "";
                break;

            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailChecklistActivity.this);
        builder.setTitle("Info");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();

    }

    /**
     * Creates a new document list and adapter and wires them to the strip. Local photos are then
     * decoded at once. Each server id starts its own DownloadDocument, which appends its thumbnail
     * when it finishes, so server images appear after the local ones.
     */
    private void getImages(){

        checklistDocuments = new ArrayList<ChecklistDocument>();
        adapter = new ImageListAdapter(checklistDocuments, DetailChecklistActivity.this);

        RecyclerView.LayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        imageRecyclerView.setLayoutManager(llm);
        imageRecyclerView.setItemAnimator(new DefaultItemAnimator());
        imageRecyclerView.setAdapter(adapter);

        ArrayList<String> localPhotos = null;
        // With a window type no case matches, localPhotos stays null and images stays empty, so
        // the strip stays empty.
        ArrayList<Long> images = new ArrayList<Long>();
        switch (windowType){
            case WINDOW_CHECKLIST:
                localPhotos = theCheckItem.getLocalPhotos();
                images = theCheckItem.getFilesId();
                // Only checklist entries carry upload flags; for every other window type
                // checklistDocumentsUploaded stays null.
                checklistDocumentsUploaded = theCheckItem.getLocalPhotosUploaded();
                break;
            case WINDOW_CLEANINGS:
                localPhotos = theCleanItem.getLocalPhotos();
                images = theCleanItem.getFilesId();
                break;
            case WINDOW_CUSTOMIZINGS:
                if(sacView){
                    localPhotos = theCustomItem.getLocalPhotosSac();
                    images = theCustomItem.getFilesIdSac();
                }else if(worksView){
                    localPhotos = theCustomItem.getLocalPhotos();
                    images = theCustomItem.getFilesId();
                }else{
                    localPhotos = theCustomItem.getLocalPhotosAudit();
                    images = theCustomItem.getFilesIdAudit();
                }

                break;
            case WINDOW_INCIDENCES:
                localPhotos = theIncidenceItem.getLocalPhotos();
                images = theIncidenceItem.getFilesId();
                break;
            case WINDOW_RECEPTION:
                localPhotos = theReceptionItem.getLocalPhotos();
                images = theReceptionItem.getFilesId();
                break;
        }

        //First add local photos (if any)
        if(localPhotos != null) {
            // The local photos are added in list order, so the nth new-photo document in the strip
            // matches the nth path and the nth upload flag.
            for (int i = 0; i < localPhotos.size(); i++) {
                TMFileHandler fh = new TMFileHandler(DetailChecklistActivity.this);

                Bitmap bitmap = null;
                File f = new File(localPhotos.get(i));
                FileInputStream fis;
                try {
                    fis = new FileInputStream(f);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The photo is subsampled, so the strip holds small bitmaps rather than
                    // full-size photos.
                    options.inSampleSize = 10;
                    Bitmap provisionalBitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();

                    ImageHandler ih = new ImageHandler();
                    bitmap = ih.correctOrientation(DetailChecklistActivity.this, provisionalBitmap, localPhotos.get(i));


                } catch (IOException e) {
                    TMprint.writeErrorToFile(DetailChecklistActivity.this, e);
                }

                // The description sits in a text file named after the photo path; addImageDocument
                // writes it when the photo is first added.
                String txtPath = fh.createTxtFileName(localPhotos.get(i));
                String description = fh.readTxtFile(txtPath);

                ChecklistDocument document = new ChecklistDocument(bitmap, true, null, "jpg", description, null, localPhotos.get(i), null, true);
                // The new-photo mark makes delete, replace, show and draw treat the document as a
                // local file rather than a server one.
                document.setNewPhoto(true);
                addDocument(document);
            }
        }

        //Then add images from server side
        for(int i=0; i<images.size(); i++) {
            // Example: file id 42 gives "tmfile?fileid=42&thumbnail=1". The thumbnail flag makes
            // isThumb true, so an offline fallback loads the stored thumbnail.
            String urlString = "tmfile?fileid="+String.valueOf(images.get(i))+"&thumbnail=1";

            DownloadDocument downloadDocument = new DownloadDocument();
            // With drawing and sharing off, a thumbnail with no file bytes is simply appended to
            // the strip in onPostExecute.
            downloadDocument.toDraw = false;
            downloadDocument.toShare = false;
            downloadDocument.executeUI(new String[]{urlString});
        }
    }


    /**
     * Opens the comment dialog in add mode; its "COMMENT" result comes back under
     * REQUEST_NEW_COMMENT.
     */
    private void commentPressed(){
        Intent intent = new Intent(DetailChecklistActivity.this, NewCommentDialog.class);
        intent.putExtra("edit", false);
        startActivityForResult(intent, REQUEST_NEW_COMMENT);
    }

    /**
     * The position goes into the intent and is expected back as "INDEX", so the edit lands on the
     * entry that was tapped.
     */
    private void editComment(ChecklistTextItem item, int position){
        Intent intent = new Intent(DetailChecklistActivity.this, NewCommentDialog.class);
        intent.putExtra("edit", true);
        intent.putExtra("index", position);
        intent.putExtra("text", item.getText());
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    /**
     * Does nothing when no app can handle the capture intent or when the image file cannot be
     * prepared. A successful capture comes back under REQUEST_IMAGE_CAPTURE.
     */
    private void newPhoto(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Besides returning the file, this records its path in mCurrentPhotoPath, which
                // addImageDocument reads after the camera returns.
                photoFile = createImageFile();
            } catch (IOException e) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = null;

                try{
                    photoURI = FileProvider.getUriForFile(DetailChecklistActivity.this,
                            "com.alsara.tm.fileprovider",
                            photoFile);
                }catch(IllegalArgumentException e){
                    TMprint.e(DetailChecklistActivity.this, "TM", "The selected file can't be shared: " + photoFile.getName());
                }


                if(photoURI != null){
                    // The read grant is added only when a content URI was produced.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * The name is "JPEG_" plus the pattern yyyyMMdd_HHmmss plus ".jpg" inside the app's external
     * pictures folder, so two calls in the same second return the same path. Only a path is built
     * here; the file itself is written by whoever uses it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Dispatches on the request code. A photo is added only after both the camera and the
     * description dialog return OK, so cancelling the description adds nothing to the strip or the
     * entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            showPhotoDescriptionDialog();
        }else if(requestCode == REQUEST_IMAGE_DESCRIPTION){
            if(resultCode == RESULT_OK) {
                String description = data.getStringExtra("DESCRIPTION");
                boolean correct = addImageDocument(description);
                if(correct) {
                    checkListHasBeenModified = true;
                    totalNumberOfAddedImages += 1;
                    boolean draw = data.getBooleanExtra("DRAW", false);
                    if (draw) {
                        // addImageDocument appends, so the new photo is the last document and
                        // size() - 1 is its position.
                        goToDraw(checklistDocuments.size() - 1);
                    }
                }else{
                    //Show error message
                    showMessageDialog("No se ha podido añadir la imagen");
                }
            }
        }else if(requestCode == REQUEST_NEW_COMMENT) {
            if (resultCode == RESULT_OK) {
                checkListHasBeenModified = true;
                String newComment = data.getStringExtra("COMMENT");
                addNewComment(newComment);
            }
        }else if(requestCode == REQUEST_EDIT_COMMENT){
            if(resultCode == RESULT_OK){
                checkListHasBeenModified = true;
                String newComment = data.getStringExtra("COMMENT");
                // -1 is the "no index" value; modifyComment logs and returns for it.
                int position = data.getIntExtra("INDEX", -1);
                modifyComment(newComment, position);
            }
        }else if(requestCode == REQUEST_DOCUMENT_ACTION){
            if(resultCode == RESULT_OK){
                // The action codes are 0 show, 1 draw, 2 delete and 3 share; any other value does
                // nothing. The index defaults to 0 when missing.
                int action = data.getIntExtra("ACTION", 0);
                int index = data.getIntExtra("INDEX", 0);

                switch(action){
                    case 0: //Show
                        getFileAndShow(index, false);
                        break;
                    case 1: //Draw
                        goToDraw(index);
                        break;
                    case 2: //Delete
                        // Deletion waits for confirmation in the dialog rather than happening
                        // here.
                        showDeleteConfirmationDialog(index);
                        break;
                    case 3: //Share
                        getFileAndShow(index, true);
                        break;
                }
            }
        }else if(requestCode == REQUEST_DRAW){
            if(resultCode == RESULT_OK){
                // -1 is the "no position" value that makes replaceDocument return without change.
                int index = data.getIntExtra("position", -1);
                String path = data.getStringExtra("path");

                replaceDocument(index, path);
                checkListHasBeenModified = true;
            }
        }
    }

    /**
     * A local photo gets its file overwritten in place. A server image is replaced by a new local
     * photo, and its server id is recorded in imagesWithDrawings.
     */
    private void replaceDocument(int position, String path){

        if(position == -1) return;
        ChecklistDocument oldDocument = checklistDocuments.get(position);
        if(oldDocument.isNewPhoto()){
            replaceLocalPhotoFile(position, path);
        }else{
            imagesWithDrawings.add(oldDocument.getServerId());
            replaceServerPhoto(position, path);

        }

    }

    /**
     * Copies the drawing from the app's TMP folder over the photo's own file, so the entry's path
     * list stays the same, then rebuilds the strip thumbnail. A copyFile result of 1 is taken as
     * failure and leaves everything unchanged.
     */
    private void replaceLocalPhotoFile(int position, String path){
        File rootDir = new File(getFilesDir(), "TMP");
        rootDir.mkdirs();

        File source = new File(rootDir, path);
        File dest = new File(checklistDocuments.get(position).getLocalName());

        int error = FileUtils.copyFile(source, dest);
        if(error == 1){
            TMprint.d(DetailChecklistActivity.this, "TM", "failed to copy drawings to image");
            return;
        }

        String destPath = dest.getPath();

        // The bitmap is decoded from the drawing source, which holds the same bytes as the
        // destination after the copy.
        Bitmap nonSquaredBitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(source);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 10;
        nonSquaredBitmap = BitmapFactory.decodeStream(fis, null, options);
        try {
            if (fis != null) fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Adjust the size of the bitmap
        ImageHandler ih = new ImageHandler();
        // The thumbnail is squared first and then rotated using the orientation data of the
        // destination file.
        Bitmap provisionalBitmap = ih.squareBitmap(nonSquaredBitmap);

        //Correct orientation for those phones that don't do it automatically
        Bitmap finalBitmap = ih.correctOrientation(this, provisionalBitmap, destPath);

        checklistDocuments.get(position).setBitmap(finalBitmap);
        // Marks the held bitmap as a thumbnail and not the full image.
        checklistDocuments.get(position).setFullBitmap(false);

        // Turns the list position into an index among the new local photos, which is how the
        // upload flags are ordered. Example: documents [local, server, local] at position 2 give
        // countLocals 1. New photos and flags are appended and deleted together, so the nth new
        // photo in the list matches the nth flag.
        int countLocals = -1;
        for(int i=0; i<=position; i++){
            if(checklistDocuments.get(i).isNewPhoto()){
                countLocals += 1;
            }
        }
        // Setting the flag to false means the redrawn photo no longer counts as uploaded. The
        // guards skip the step when there are no flags, no new photo up to this position, or too
        // few flags.
        if(checklistDocumentsUploaded != null && countLocals != -1 && checklistDocumentsUploaded.size() > countLocals) {
            checklistDocumentsUploaded.set(countLocals, false);
        }
        adapter.notifyDataSetChanged();
        TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 replaceLocalPhotoFile adapter.notifyDataSetChanged();");
    }

    /**
     * Makes a new local photo out of a drawing on a server image. createImageFile sets
     * mCurrentPhotoPath, the drawing is copied there, the old document is deleted, and
     * addImageDocument then adds the file at mCurrentPhotoPath.
     */
    private void replaceServerPhoto(int position, String path){
        File rootDir = new File(getFilesDir(), "TMP");
        rootDir.mkdirs();

        File source = new File(rootDir, path);
        File dest;
        try {
            dest = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
            TMprint.d(DetailChecklistActivity.this, "TM", "failed to create image file");
            return;
        }

        // addImageDocument reads mCurrentPhotoPath, so without a path there is nothing to add.
        if(mCurrentPhotoPath == null || mCurrentPhotoPath.isEmpty()){
            return;
        }

        int error = FileUtils.copyFile(source, dest);
        if(error == 1){
            TMprint.d(DetailChecklistActivity.this, "TM", "failed to copy drawings to image");
            return;
        }

        //Keep description, delete old photo data and add the new one.
        String description = checklistDocuments.get(position).getDescription();

        // Deleting queues the server id for removal and drops it from the entry's file ids. The
        // new copy is then appended, so the replaced image moves to the end of the strip.
        deleteDocument(position);

        boolean correct = addImageDocument(description);

        if(!correct) {
            //Show error message
            showMessageDialog("Error al reemplazar la imagen");
        }
    }

    /**
     * Stores the text as the pending comment of the current log, and showFullLog then merges it
     * and clears it. Incidences have no case, so a comment given there is ignored.
     */
    private void addNewComment(String comment){
        switch (windowType){
            case WINDOW_CHECKLIST:
                theCheckItem.setAddToLog(comment);
                break;
            case WINDOW_CLEANINGS:
                theCleanItem.setAddToLog(comment);
                break;
            case WINDOW_CUSTOMIZINGS:
                if(sacView){
                    theCustomItem.setAddCommentSAC(comment);
                }else if(worksView){
                    theCustomItem.setAddCommentWorks(comment);
                }else{
                    theCustomItem.setAddCommentReforms(comment);
                }

                break;
            case WINDOW_RECEPTION:
                theReceptionItem.setAddToLog(comment);
                break;
        }

        showFullLog();

    }

    /**
     * Empty text deletes the entry; other text replaces it. The log is then rebuilt from the list
     * and the pending text cleared. Example: entries A, B, C with index 1 and empty text leave A
     * and C, and the log "A\n\nC\n\n".
     */
    private void modifyComment(String text, int index){

        // An index outside textItems logs a message and returns before the log is touched.
        if(index != -1 && textItems.size() > index){
            if(text.length() > 0) {
                ChecklistTextItem newItem = new ChecklistTextItem(text);
                textItems.set(index, newItem);
            }else{
                //Delete
                textItems.remove(index);
            }

            // The cast holds because showFullLog always installs a ChecklistDetailTextAdapter on
            // this list, and it shows the same textItems list changed above.
            ChecklistDetailTextAdapter adapter = (ChecklistDetailTextAdapter) textLogList.getAdapter();
            adapter.notifyDataSetChanged();
            TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 modifyComment ((ChecklistDetailTextAdapter) textLogList.getAdapter()).notifyDataSetChanged();");
        }else{
            TMprint.d(DetailChecklistActivity.this, "TM", "Failed to modify comment");
            return;
        }

        //Rebuild log
        String newLog = "";
        for(ChecklistTextItem item: textItems){
            // Every entry, the last one too, ends with the blank-line separator, which matches the
            // format createFullText and showFullLog use.
            newLog += item.getText() + "\n\n";
        }

        switch (windowType){
            case WINDOW_CHECKLIST:
                theCheckItem.setLog(newLog);
                theCheckItem.setAddToLog("");
                break;
            case WINDOW_CLEANINGS:
                theCleanItem.setLog(newLog);
                theCleanItem.setAddToLog("");
                break;
            case WINDOW_CUSTOMIZINGS:
                if(sacView){
                    theCustomItem.setCommentSAC(newLog);
                    theCustomItem.setAddCommentSAC("");
                }else if(worksView){
                    theCustomItem.setCommentWorks(newLog);
                    theCustomItem.setAddCommentWorks("");
                }else{
                    theCustomItem.setCommentReforms(newLog);
                    theCustomItem.setAddCommentReforms("");
                }

                break;
            case WINDOW_RECEPTION:
                theReceptionItem.setLog(newLog);
                theReceptionItem.setAddToLog("");
                break;
        }
    }


    /**
     * Asks for a description for the photo just taken; the answer comes back under
     * REQUEST_IMAGE_DESCRIPTION.
     */
    private void showPhotoDescriptionDialog(){
        Intent intent = new Intent(DetailChecklistActivity.this, NewPhotoDialog.class);
        startActivityForResult(intent, REQUEST_IMAGE_DESCRIPTION);
    }

    /**
     * Adds the photo at mCurrentPhotoPath. It decodes a small squared, rotated thumbnail, appends
     * a document for the strip and writes the description file. It then appends the path to the
     * local list of the current window and a false upload flag. Returns true on success; any
     * exception shows a toast, is written to the error file and returns false.
     */
    private boolean addImageDocument(String description){
        try {
            File f = new File(mCurrentPhotoPath);
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 10;
            Bitmap nonSquaredBitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            //Adjust the size of the bitmap
            ImageHandler ih = new ImageHandler();
            Bitmap provisionalBitmap = ih.squareBitmap(nonSquaredBitmap);

            //Correct orientation for those phones that don't do it automatically
            Bitmap finalBitmap = ih.correctOrientation(this, provisionalBitmap, mCurrentPhotoPath);

            ChecklistDocument document = new ChecklistDocument(finalBitmap, true, null, "jpg", description, null, mCurrentPhotoPath, null, true);
            document.setNewPhoto(true);
            addDocument(document);

            TMFileHandler fh = new TMFileHandler(DetailChecklistActivity.this);
            String fileName = fh.createTxtFileName(mCurrentPhotoPath);

            fh.writeTxtFile(fileName, description);

            // Each branch takes the entry's list, appends the path, and sets the list back on the
            // entry.
            ArrayList<String> localPhotos;
            switch (windowType) {
                case WINDOW_CHECKLIST:
                    TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: WINDOW_CHECKLIST.");
                    localPhotos = theCheckItem.getLocalPhotos();
                    localPhotos.add(mCurrentPhotoPath);
                    theCheckItem.setLocalPhotos(localPhotos);
                    break;
                case WINDOW_CLEANINGS:
                    TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: WINDOW_CLEANINGS.");
                    localPhotos = theCleanItem.getLocalPhotos();
                    localPhotos.add(mCurrentPhotoPath);
                    theCleanItem.setLocalPhotos(localPhotos);
                    break;
                case WINDOW_CUSTOMIZINGS:
                    TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: WINDOW_CUSTOMIZINGS.");
                    // The same sacView/worksView order as getImages and deleteLocalPhoto, so the
                    // photo lands in the list those methods read.
                    if(sacView){
                        localPhotos = theCustomItem.getLocalPhotosSac();
                        localPhotos.add(mCurrentPhotoPath);
                        theCustomItem.setLocalPhotosSac(localPhotos);
                    }else if(worksView){
                        localPhotos = theCustomItem.getLocalPhotos();
                        localPhotos.add(mCurrentPhotoPath);
                        theCustomItem.setLocalPhotos(localPhotos);
                    } else {
                        localPhotos = theCustomItem.getLocalPhotosAudit();
                        localPhotos.add(mCurrentPhotoPath);
                        theCustomItem.setLocalPhotosAudit(localPhotos);
                    }

                    break;
                case WINDOW_INCIDENCES:
                    TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: WINDOW_INCIDENCES.");
                    localPhotos = theIncidenceItem.getLocalPhotos();
                    localPhotos.add(mCurrentPhotoPath);
                    theIncidenceItem.setLocalPhotos(localPhotos);
                    break;
                case WINDOW_RECEPTION:
                    TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: WINDOW_RECEPTION.");
                    localPhotos = theReceptionItem.getLocalPhotos();
                    localPhotos.add(mCurrentPhotoPath);
                    theReceptionItem.setLocalPhotos(localPhotos);
                    break;
            }
            TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: Despues del switch.");

            // The flag is appended right after its path, keeping the nth flag matched to the nth
            // local photo.
            if(checklistDocumentsUploaded != null) {
                checklistDocumentsUploaded.add(false);
            }

            return true;

        } catch (IOException e) {
            TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: IOException e.");
            Toast.makeText(DetailChecklistActivity.this, "Error de entrada salida.", Toast.LENGTH_SHORT).show();
            TMprint.writeErrorToFile(DetailChecklistActivity.this, e);
        } catch (Exception e){
            TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addImageDocument: Error al añadir el documento.");
            Toast.makeText(DetailChecklistActivity.this, "Error al añadir el documento", Toast.LENGTH_SHORT).show();
            TMprint.writeErrorToFile(DetailChecklistActivity.this, e);
        }
        return false;
    }

    /**
     * Appends to the strip and redraws the whole adapter.
     */
    private void addDocument(ChecklistDocument document){
        checklistDocuments.add(document);
        adapter.notifyDataSetChanged();
        TMprint.d(DetailChecklistActivity.this, "TM", "QRS 20220411 addDocument adapter.notifyDataSetChanged();");
    }

    /**
     * Adds the server ids queued here to the entry's own to-delete list and packs the entry into
     * the result. Checklist, cleaning and customizing entries go back as JSON in "json_string".
     * Incidences and receptions go back as serializable extras with an empty "json_string".
     * Cleaning and customizing results also carry "cleaningType" and "reform" so the caller can
     * place the entry.
     */
    private void okPressed(){
        Intent intent = new Intent();
        JsonHandler jh = new JsonHandler(DetailChecklistActivity.this);
        String jsonStr = "";
        switch (windowType){
            case WINDOW_CHECKLIST:
                ArrayList<String> allToDelete = theCheckItem.getDocumentsToDelete();
                allToDelete.addAll(documentsToDelete);
                theCheckItem.setDocumentsToDelete(allToDelete);
                // Only checklist entries carry the upload flags back, including any reset by a
                // drawing.
                theCheckItem.setLocalPhotosUploaded(checklistDocumentsUploaded);
                jsonStr = jh.createJsonWithOneItemData(theCheckItem);
                break;
            case WINDOW_CLEANINGS:
                intent.putExtra("cleaningType", cleaningType);
                allToDelete = theCleanItem.getDocumentsToDelete();
                allToDelete.addAll(documentsToDelete);
                theCleanItem.setDocumentsToDelete(allToDelete);
                jsonStr = jh.createJsonWithOneCleaningItemData(theCleanItem, cleaningType);
                break;
            case WINDOW_CUSTOMIZINGS:
                intent.putExtra("reform", theCustomItem.isReformItem());
                allToDelete = theCustomItem.getDocumentsToDelete();
                allToDelete.addAll(documentsToDelete);
                theCustomItem.setDocumentsToDelete(allToDelete);
                jsonStr = jh.createJsonWithOneCustomizingItemData(theCustomItem);
                break;
            case WINDOW_INCIDENCES:
                allToDelete = theIncidenceItem.getDocumentsToDelete();
                allToDelete.addAll(documentsToDelete);
                theIncidenceItem.setDocumentsToDelete(allToDelete);
                intent.putExtra("newIncidence", theIncidenceItem);
                jsonStr = "";
                break;
            case WINDOW_RECEPTION:
                allToDelete = theReceptionItem.getDocumentsToDelete();
                allToDelete.addAll(documentsToDelete);
                theReceptionItem.setDocumentsToDelete(allToDelete);
                intent.putExtra("theReceptionItem", theReceptionItem);
                jsonStr = "";
                break;
        }

        intent.putExtra("json_string", jsonStr);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * "photo" is true when the file type is jpg in any case. The position goes out as "index" and
     * comes back as "INDEX" with the chosen action.
     */
    private void showDocumentActions(final int position){
        Intent intent = new Intent(DetailChecklistActivity.this, DocumentActionsDialog.class);
        //A veces no hay que permitir edicion: importante.
        intent.putExtra("canEdit", canEdit);
        intent.putExtra("name", checklistDocuments.get(position).getServerName());
        intent.putExtra("description", checklistDocuments.get(position).getDescription());
        intent.putExtra("photo", checklistDocuments.get(position).getFileType().equalsIgnoreCase("jpg"));
        intent.putExtra("index", position);
        startActivityForResult(intent, REQUEST_DOCUMENT_ACTION);
    }

    /**
     * Asks before opening the document; pressing "VER" calls getFileAndShow to view it without
     * sharing.
     */
    private void showDocument(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailChecklistActivity.this);

        String documentName = checklistDocuments.get(position).getServerName();
        // Null names and descriptions become empty strings so the dialog text never contains
        // "null".
        if(documentName == null) documentName = "";

        String documentDescription = checklistDocuments.get(position).getDescription();
        if(documentDescription == null) documentDescription = "";

        builder.setTitle("¿Ver documento " + documentName + "?");
        builder.setMessage(documentDescription);
        builder.setPositiveButton("VER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getFileAndShow(position, false);
            }
        });
        builder.setNegativeButton("CANCELAR", null);
        builder.create().show();
    }

    /**
     * A simple error dialog whose button only closes it.
     */
    private void showMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailChecklistActivity.this);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Deletion happens only from the "BORRAR" button; cancel leaves the document in place.
     */
    private void showDeleteConfirmationDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailChecklistActivity.this);

        String documentName = checklistDocuments.get(position).getServerName();
        if(documentName == null) documentName = "";

        String documentDescription = checklistDocuments.get(position).getDescription();
        if(documentDescription == null) documentDescription = "";

        builder.setTitle("¿Realmente desea borrar el documento " + documentName + "?");
        builder.setMessage(documentDescription);
        builder.setPositiveButton("BORRAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteDocument(position);
            }
        });
        builder.setNegativeButton("CANCELAR", null);
        builder.create().show();
    }

    /**
     * New photos are dropped from the item's local list and from the added-images count. Server
     * documents are queued in documentsToDelete and dropped from the item's file ids. A document
     * that is neither is only removed from the display. A checklist photo's upload flag goes with
     * it, so the flags stay matched to the photos.
     */
    private void deleteDocument(int index){
        // The flag is set first, so even a document that is neither new nor on the server counts
        // as a change.
        checkListHasBeenModified = true;
        ChecklistDocument document = checklistDocuments.get(index);
        if(document.isNewPhoto()){
            totalNumberOfAddedImages -= 1;
            String localPhotoToDelete = document.getLocalName();

            deleteLocalPhoto(localPhotoToDelete);


        }else if(document.getServerId() != null){
            documentsToDelete.add(document.getServerId());
            deleteServerDocument(document.getServerId());
        }

        checklistDocuments.remove(index);
        // Only the removed item is animated. Later documents shift down one position, so positions
        // held by open dialogs become stale.
        adapter.notifyItemRemoved(index);
    }


    /**
     * Removes the first path that matches the name, ignoring case. For checklist entries, the
     * path's index in the local list is also the index of its upload flag.
     */
    private void deleteLocalPhoto(String name){
        switch (windowType){
            case WINDOW_CHECKLIST:
                for(int i = 0; i<theCheckItem.getLocalPhotos().size(); i++){
                    String fileName = theCheckItem.getLocalPhotos().get(i);
                    if(fileName.equalsIgnoreCase(name)){
                        theCheckItem.getLocalPhotos().remove(i);
                        checklistDocumentsUploaded.remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_CLEANINGS:
                for(int i = 0; i<theCleanItem.getLocalPhotos().size(); i++){
                    String fileName = theCleanItem.getLocalPhotos().get(i);
                    if(fileName.equalsIgnoreCase(name)){
                        theCleanItem.getLocalPhotos().remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_CUSTOMIZINGS:
                if(sacView){
                    for(int i = 0; i<theCustomItem.getLocalPhotosSac().size(); i++){
                        String fileName = theCustomItem.getLocalPhotosSac().get(i);
                        if(fileName.equalsIgnoreCase(name)){
                            theCustomItem.getLocalPhotosSac().remove(i);
                            break;
                        }
                    }
                }else if(worksView){
                    for(int i = 0; i<theCustomItem.getLocalPhotos().size(); i++){
                        String fileName = theCustomItem.getLocalPhotos().get(i);
                        if(fileName.equalsIgnoreCase(name)){
                            theCustomItem.getLocalPhotos().remove(i);
                            break;
                        }
                    }
                } else {
                    for(int i = 0; i<theCustomItem.getLocalPhotosAudit().size(); i++){
                        String fileName = theCustomItem.getLocalPhotosAudit().get(i);
                        if(fileName.equalsIgnoreCase(name)){
                            theCustomItem.getLocalPhotosAudit().remove(i);
                            break;
                        }
                    }
                }
                break;
            case WINDOW_INCIDENCES:
                for(int i = 0; i<theIncidenceItem.getLocalPhotos().size(); i++){
                    String fileName = theIncidenceItem.getLocalPhotos().get(i);
                    if(fileName.equalsIgnoreCase(name)){
                        theIncidenceItem.getLocalPhotos().remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_RECEPTION:
                for(int i = 0; i<theReceptionItem.getLocalPhotos().size(); i++){
                    String fileName = theReceptionItem.getLocalPhotos().get(i);
                    if(fileName.equalsIgnoreCase(name)){
                        theReceptionItem.getLocalPhotos().remove(i);
                        break;
                    }
                }
                break;
        }
    }


    /**
     * The id is parsed as a long, so a non-numeric id throws NumberFormatException. remove(i) is
     * given an int here, so it removes by position and not by Long value. Only the first matching
     * id is removed.
     */
    private void deleteServerDocument(String idTxt){
        long idLong = Long.valueOf(idTxt);
        switch (windowType){
            case WINDOW_CHECKLIST:
                for(int i = 0; i<theCheckItem.getFilesId().size(); i++){
                    long fileId = theCheckItem.getFilesId().get(i);
                    if(fileId == idLong){
                        theCheckItem.getFilesId().remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_CLEANINGS:
                for(int i = 0; i<theCleanItem.getFilesId().size(); i++){
                    long fileId = theCleanItem.getFilesId().get(i);
                    if(fileId == idLong){
                        theCleanItem.getFilesId().remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_CUSTOMIZINGS:
                if(sacView){
                    for(int i = 0; i<theCustomItem.getFilesIdSac().size(); i++){
                        long fileId = theCustomItem.getFilesIdSac().get(i);
                        if(fileId == idLong){
                            theCustomItem.getFilesIdSac().remove(i);
                            break;
                        }
                    }

                    // This break leaves the switch, the same as the break after the if chain.
                    break;
                }else if(worksView) {
                    for (int i = 0; i < theCustomItem.getFilesId().size(); i++) {
                        long fileId = theCustomItem.getFilesId().get(i);
                        if (fileId == idLong) {
                            theCustomItem.getFilesId().remove(i);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < theCustomItem.getFilesIdAudit().size(); i++) {
                        long fileId = theCustomItem.getFilesIdAudit().get(i);
                        if (fileId == idLong) {
                            theCustomItem.getFilesIdAudit().remove(i);
                            break;
                        }
                    }
                }
                break;
            case WINDOW_INCIDENCES:
                for(int i = 0; i<theIncidenceItem.getFilesId().size(); i++){
                    long fileId = theIncidenceItem.getFilesId().get(i);
                    if(fileId == idLong){
                        theIncidenceItem.getFilesId().remove(i);
                        break;
                    }
                }
                break;
            case WINDOW_RECEPTION:
                for(int i = 0; i<theReceptionItem.getFilesId().size(); i++){
                    long fileId = theReceptionItem.getFilesId().get(i);
                    if(fileId == idLong){
                        theReceptionItem.getFilesId().remove(i);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * A new photo is read from its local file. A server document is downloaded in full, without
     * the thumbnail flag, and then viewed or shared in onPostExecute.
     */
    private void getFileAndShow(int position, boolean share){
        ChecklistDocument document = checklistDocuments.get(position);
        if(document.isNewPhoto()){
            showFileViaIntent(document, true, share);

        }else{
            String urlString = "tmfile?fileid=" + document.getServerId();

            DownloadDocument downloadDocument = new DownloadDocument();
            downloadDocument.toDraw = false;
            downloadDocument.toShare = share;
            downloadDocument.executeUI(new String[]{urlString});
        }
    }

    /**
     * Tells whether the document's server id was recorded in imagesWithDrawings, comparing ids
     * without regard to case.
     */
    private boolean imageWithDrawings(ChecklistDocument document){
        for(int i=0; i<imagesWithDrawings.size(); i++){
            if(imagesWithDrawings.get(i).equalsIgnoreCase(document.getServerId())){
                return true;
            }
        }

        return false;
    }

    private void showFileViaIntent(ChecklistDocument document, boolean local, boolean share){
        //Limpio las preferencias por defecto antes de llamar al intent

        PackageManager localPackageManager = getPackageManager();
        localPackageManager.clearPackagePreferredActivities(getApplicationContext().getPackageName() );

        Intent showFileIntent;
        if(share) {
            showFileIntent = new Intent(Intent.ACTION_SEND);
        }else{
            showFileIntent = new Intent(Intent.ACTION_VIEW);
        }

        Bitmap bitmap = null;
        // A local photo is decoded at full size, not subsampled, and rotated, so the viewer gets
        // the whole image.
        if(local){
            //we have to get the photo file and rotate it
            File f = null;
            FileInputStream fis;

            try {
                f = new File(document.getLocalName());
                fis = new FileInputStream(f);
                Bitmap provisionalBitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                ImageHandler ih = new ImageHandler();
                bitmap = ih.correctOrientation(DetailChecklistActivity.this, provisionalBitmap, document.getLocalName());

            } catch (IOException e) {
                TMprint.writeErrorToFile(DetailChecklistActivity.this, e);
            }
        }else{
            bitmap = document.getBitmap();
        }

        // Any bitmap is written as tmp.jpg; otherwise the raw bytes get the document's file type
        // as extension, for example "pdf" gives tmp.pdf. The names are fixed, so each call
        // overwrites the last temporary file.
        String fileName;
        if(bitmap != null){
            fileName = "tmp.jpg";
        }else{
            fileName = "tmp." + document.getFileType();
        }

        File rootDir = new File(getFilesDir(), "TMP");
        rootDir.mkdirs();

        try {
            FileOutputStream documentStream = new FileOutputStream(new File(rootDir, fileName));
            if(bitmap != null) {
                // Bitmaps are written as JPEG at quality 85.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, documentStream);
            }else{
                documentStream.write(document.getBytes());
            }
            documentStream.close();
        }catch(Exception e) {
            TMprint.writeErrorToFile(DetailChecklistActivity.this, e);
        }

        File requestFile = new File(rootDir, fileName);

        Uri fileUri = null;

        try{
            fileUri = FileProvider.getUriForFile(DetailChecklistActivity.this, "com.alsara.tm.fileprovider", requestFile);
        }catch(IllegalArgumentException e){
            TMprint.e(DetailChecklistActivity.this, "TM", "The selected file can't be shared: " + fileName);
        }


        if(fileUri != null){
            showFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Viewing sets data and type on the intent, while sharing puts the URI in EXTRA_STREAM.
        // Both take the MIME type that the content resolver reports for the FileProvider URI.
        if(fileUri != null && !share) {
            showFileIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
            startActivity(showFileIntent);
        }

        if(fileUri != null && share){
            showFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            showFileIntent.setType(getContentResolver().getType(fileUri));

            try {
                // A chooser is shown for sharing; if no app can take it, a toast reports the
                // error.
                startActivity(Intent.createChooser(showFileIntent, "Elija una opción para compartir"));
            }catch(ActivityNotFoundException e){
                Toast.makeText(DetailChecklistActivity.this, "Error al compartir archivo", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A document with a local path is sent to the drawing screen at once. Otherwise the full file
     * is downloaded first and handed over in onPostExecute. Positions at or past the end of the
     * list show an error dialog.
     */
    private void goToDraw(int position){
        if(checklistDocuments != null && checklistDocuments.size() > position) {
            ChecklistDocument document = checklistDocuments.get(position);
            // A local path alone decides, so any document with a local name counts as a local
            // photo here.
            boolean isLocalPhoto = document.getLocalName() != null ? true : false;
            if(isLocalPhoto) {
                sendImageToDraw(position, document.getLocalName(), null);
            }else{
                //We have to download it
                String urlString = "tmfile?fileid="+document.getServerId();

                DownloadDocument downloadDocument = new DownloadDocument();
                downloadDocument.toDraw = true;
                downloadDocument.toShare = false;
                downloadDocument.position = position;
                downloadDocument.executeUI(new String[]{urlString});
            }
        }else{
           showMessageDialog("Error al preparar la imagen para editar");
        }
    }

    /**
     * A local file is passed by its absolute path. A downloaded bitmap is written to
     * TMP/bitmaptodraw.jpg and passed by that name only, and the "local" extra tells the drawing
     * screen which kind it got. With neither a file nor a bitmap, nothing is started.
     */
    private void sendImageToDraw(int position, String localFile, Bitmap bitmap){
        String path;
        if(localFile != null){
            path = localFile;
        }else if(bitmap != null){
            path = "bitmaptodraw.jpg";
            try {
                File rootDir = new File(getFilesDir(), "TMP");
                rootDir.mkdirs();
                File f = new File(rootDir, path);
                FileOutputStream stream = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.close();
                // The bitmap is recycled once written and must not be used again.
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            return;
        }

        Intent intent = new Intent(DetailChecklistActivity.this, DrawActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("path", path);
        intent.putExtra("local", (localFile != null));
        startActivityForResult(intent, REQUEST_DRAW);
    }

    /**
     * Fetches one document for the URL given to executeUI. toDraw, toShare and position are set by
     * the caller before it runs, and position is only read when toDraw is true.
     */
    private class DownloadDocument extends TaskRunner<String, ChecklistDocument> {

        int position;
        public boolean toDraw;
        public boolean toShare;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the work starts and closed in onPostExecute.
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected ChecklistDocument doInBackground(String... params) {
            ServiceHandler sh = new ServiceHandler(DetailChecklistActivity.this);
            boolean connection = sh.internetConnection();
            String urlString = params[0];
            // The network is tried only when connected and not in offline mode. A downloaded
            // document is saved, so later offline runs can load it.
            if(connection && !offLine){
                ChecklistDocument document = sh.downloadDocument(urlString);
                if(document != null) {
                    sh.saveDocument(DetailChecklistActivity.this, document);
                    return document;
                }
            }

            // If the network is skipped or the download gives null, a stored copy is loaded,
            // thumbnail or full file depending on the URL.
            boolean isThumb = isThumb(urlString);

            return sh.loadDocument(DetailChecklistActivity.this, urlString, isThumb);
        }

        @Override
        protected void onPostExecute(ChecklistDocument result){
            super.onPostExecute(result);
            dismissProgressDialog();
            ServiceHandler sh = new ServiceHandler(DetailChecklistActivity.this);
            // A null result only closes the progress dialog.
            if(result != null){
                // A date on the result marks a stored copy, and the banner shows its age. The age
                // is the difference in milliseconds, so a copy saved 90 seconds ago gives 90000.
                if(result.getDate() != null){
                    Date now = new Date();
                    long age = now.getTime() - result.getDate().getTime();
                    showLocalDataMessage(sh.convertAgeToString(age));
                }else{
                    hideLocalDataMessage();
                }


                // Not a full bitmap and no bytes means a thumbnail for the strip. Anything else is
                // a full file, which goes to the drawing screen or the viewer.
                if(!result.isFullBitmap() && (result.getBytes() == null || result.getBytes().length == 0)){
                    //Thumbnail without file content: add it to the list
                    addDocument(result);
                }else{
                    if(toDraw){
                        sendImageToDraw(position, null, result.getBitmap());
                    }else {
                        showFileViaIntent(result, false, toShare);
                    }
                }
            }
        }
    }

    /**
     * A plain substring test. Example: "tmfile?fileid=42&thumbnail=1" is a thumbnail URL, while
     * "tmfile?fileid=42" is not.
     */
    boolean isThumb(String url){
        return (url.contains("thumbnail=1"));
    }


    /**
     * Detects taps and long presses on strip items through a GestureDetector.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener){
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on the up event of a single tap makes the detector report the
                    // tap, which fires onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are delivered from the detector's callback rather than from
                    // onInterceptTouchEvent.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && clickListener != null){
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every touch event goes through the detector, but onClick fires only when it reports
            // a tap over a child. The position passed is the child's adapter position.
            if(child != null && clickListener != null && gestureDetector.onTouchEvent(e)){
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the touch stream, so the strip still scrolls and
            // its items still get their events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callbacks that RecyclerTouchListener uses to hand a tapped or long-pressed child and its
     * position to the activity.
     */
    public interface ClickListener{
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    /**
     * Shows how old the stored data is. The wording depends only on isUploading, and the text
     * replaces any message set by checkOffLineData.
     */
    private void showLocalDataMessage(String time){

        String message = isUploading ? "Enviando, trabajando con datos almacenados hace " + time :
                "OFF-LINE, trabajando con datos almacenados hace " + time;
        offLineMessage.setText(message);

        offLineMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the banner when a document came straight from the server.
     */
    private void hideLocalDataMessage(){
        offLineMessage.setVisibility(View.GONE);
    }

}
