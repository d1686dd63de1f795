/*
 * Shows the customizing and reform checklist items for one product in a three-column list (works,
 * audit, customer-service) and lets the user change the answers, edit single items, and queue the
 * results for upload. On creation the customizings are fetched first and the reforms second, with
 * a local copy used when offline or while an upload is pending; only when both have arrived is the
 * list drawn and the send button enabled. All row handlers edit the shared allItems list in place,
 * set hasBeenModified, and redraw the adapter and pending counts. Sending appends pending comments
 * to each item's log, then a background task saves both local jsons and builds the upload jsons
 * before the activity finishes with RESULT_OK.
 */
package com.alsara.tm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.adapters.CustomizingAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.CustomizingItem;
import com.alsara.tm.model.Product;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomizingActivity extends BaseActivity {

    private TextView pendingList;
    /**
     * Set to 0 in onCreate; no shown code reads it.
     */
    private int itemSelected;
    private CustomizingAdapter customizingAdapter;
    /**
     * True after any answer change or a returned detail edit; drives the discard-changes dialog on
     * back.
     */
    private boolean hasBeenModified;
    /**
     * Customizing items followed by reform items, filled by the two download tasks; stays null
     * until DownloadCustomizings finishes and is never null after DownloadReforms.onPostExecute.
     */
    private ArrayList<CustomizingItem> allItems;
    /**
     * Product id read from the launching intent's "productId" extra; used to build both service
     * URLs and to ask whether uploads are pending for this product.
     */
    private String theProductId;
    private TextView chosenProduct;

    private Button sendButton, newButton;

    private TextView offLineMessage;
    /**
     * Set by the download tasks when the json came from local storage; forwarded to the detail
     * screen together with the offline banner text.
     */
    private boolean offLine = false; //flag para indicar que los datos tomados son locales

    /**
     * Written on the background thread of each download task and read later on the UI thread to
     * word the stored-data banner.
     */
    private boolean isUploading = false; //flag para indicar que se están enviando incidencias al servidor

    private int totalNumberOfAddedImages; //Registra el número de imágenes añadidas desde que entró a este activity para mostrarlas al salir.
    /**
     * Request code passed to startActivityForResult by all three plus handlers and matched in
     * onActivityResult.
     */
    private static int REQUEST_DETAIL_CUSTOMIZING = 1;

    private ListView itemsListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customizing);

        pendingList = findViewById(R.id.pending_list);
        chosenProduct = findViewById(R.id.productName);

        offLineMessage = findViewById(R.id.off_line);
        itemsListView = (ListView) findViewById(R.id.customizing_items);

        sendButton = findViewById(R.id.sendButton);
        newButton = findViewById(R.id.button_new);

        // The send button stays disabled until showCheckList runs after both downloads, so nothing
        // can be uploaded from a half-loaded list.
        disableButtons();
        showProductName();

        itemSelected=0;

        // Starts the chain DownloadCustomizings, then getReforms, then DownloadReforms, then
        // showCheckList; each step is started from the previous one's onPostExecute.
        getCustomizings();//recoger todos los elementos, muestra mensaje de progression en descarga y una vez obtenidos engancha el listener con el adapter.
        hasBeenModified=false; //flag para controlar si se ha tocado algo

        totalNumberOfAddedImages=0;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUpload();
            }

        });

        //mandar a activity de nueva incidencia
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNewIncidence();
            }

        });
    }


    @Override
    public  void onBackPressed() //overriding del botón físico back
    {
        // With unsaved changes the user must confirm; otherwise the activity closes at once.
        if (hasBeenModified)
        {
            confirmDiscardChanges();
        }
        else finish();
    }

    /**
     * Builds the discard dialog; the positive button finishes without saving anything, and the
     * negative button has no listener, so it only dismisses the dialog and the edits stay.
     */
    private void confirmDiscardChanges()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.discard_title);
        String message = getString(R.string.discard_message_1);

        // Example: with 3 added images the message is discard_message_1 + discard_message_2 + "3"
        // + discard_message_3.
        if (totalNumberOfAddedImages>0) //añadir mensaje sobre las fotos añadidas
        {
            message += getString(R.string.discard_message_2) + totalNumberOfAddedImages + getString(R.string.discard_message_3);
        }

        builder.setMessage(message);

        builder.setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();//descartar los cambios
            }
        });

        builder.setNegativeButton(R.string.discard_no, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stores the question id of the touched row, not its index, so the scroll position can be
     * restored by getStatus even if items shift.
     */
    private void saveStatus(int position) //guardar el estado actual de la selección
    {
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);

        sp.setLastAnsweredCustomizingsId(allItems.get(position).getQuestionRecId());
    }

    /**
     * Maps the saved question id back to a list index; returns 0 when the id is absent or the list
     * is empty, which scrolls to the top.
     */
    private int getStatus()//recuperar el estado actual de la seleccion
    {
        SharedPreferencesHandler sp = new SharedPreferencesHandler(this);

        long id = sp.getLastAnsweredCustomizingsId();

        for (int i=0; i < allItems.size(); i++)
        {
            if (allItems.get(i).getQuestionRecId() == id)
                return i;
        }
        return 0;//si no lo encuentra devuelve 0
    }

    private void disableButtons()
    {
        sendButton.setEnabled(false);
    }

    private void showButtons()
    {
        sendButton.setEnabled(true);
    }

    private String getUserName()
    {
        LoginHandler lh = new LoginHandler(this);

        return lh.getUserName();
    }

    private String getPassword()
    {
        LoginHandler lh = new LoginHandler(this);

        return lh.getUserPassword();
    }

    /**
     * The product name comes only from the intent extra "productName".
     */
    private void showProductName()
    {
        Intent intent = getIntent();
        chosenProduct.setText(intent.getStringExtra("productName"));
    }


    /**
     * First step of the load chain; DownloadCustomizings.onPostExecute calls getReforms when it
     * finishes.
     */
    private void getCustomizings()
    {
        //Recoger items personalización del listado de servicios.

        theProductId = getIntent().getStringExtra("productId");
        String url = createUrl(theProductId, false); //personalizaciones
        new DownloadCustomizings().executeUI(url);
    }

    private void getReforms()
    {
        theProductId = getIntent().getStringExtra("productId");

        String url = createUrl(theProductId, true); //Reformas
        new DownloadReforms().executeUI(url);
    }

    /**
     * Builds the relative service path, which is also the key under which ServiceHandler saves and
     * loads the local json; e.g. productId "A12" with reform true gives "tmReformas?itemid=A12".
     */
    private String createUrl(String productId, boolean reform)
    {
        String url;
        if (reform) url = "tmReformas?itemid=";
        else url = "tmPersonalizacion?itemid=";

        url+=productId;
        return url;
    }

    /**
     * Called only after both downloads; a new adapter is attached to the current allItems and the
     * list scrolls to the last answered item.
     */
    private void showCheckList()
    {
        customizingAdapter = new CustomizingAdapter( this, allItems);
        itemsListView.setAdapter(customizingAdapter);

        int position = getStatus();//último checklist respondido
        itemsListView.setSelection(position);

        showPendingItems();
        showButtons();
    }


    /**
     * Counts items whose works answer is state 1 (null date) and items whose audit enum is
     * anything but 2. Example: works states 1, 2, 0 and audit enums 2, 0, 1 give "1 incidencias
     * pendientes de ejecutar" and "2 incidencias pendientes de auditar".
     */
    private void showPendingItems()
    {
        int pendingWorks = 0;
        int pendingReforms = 0;

        for (int i = 0; i< allItems.size(); i++)
        {
            CustomizingItem item = allItems.get(i);

            if (dateToState(item.getAnswerWorks())==1) pendingWorks++;
            if (item.getAnswerReformsEnum() != 2) pendingReforms++;
        }

        pendingList.setText(pendingWorks + " incidencias pendientes de ejecutar" + "\n" +
                pendingReforms + " incidencias pendientes de auditar");
    }

    /**
     * The time text is the age string from ServiceHandler.localDataAge; the wording depends on
     * whether the stored data was used because of a pending upload or a missing connection.
     */
    private void showLocalDataMessage(String time) {

        String message;

        if (isUploading) message = "Enviando, trabajando con datos almacenados hace " +time;
        else message = "OFF-LINE, trabajando con datos almacenados hace " + time;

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
     * Left-column (works) button; the row position is taken from the button's parent view, so the
     * button must sit directly inside the row layout.
     */
    public void okPressed(View view) {
        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        int newAnswer;

        // Toggle: state 1 (null date) becomes 2 (current date); 0 or 2 become 1. Example: an
        // unanswered item (0) goes to 1, a second press takes it to 2.
        if(dateToState(allItems.get(position).getAnswerWorks())==1)
        {
            newAnswer = 2;
        }
        else newAnswer = 1;

        allItems.get(position).setAnswerWorks(stateToDate(newAnswer));
        allItems.get(position).setDetailModified(true);

        // Marking works as done resets the customer-service answer to 0, both the date and the
        // enum.
        if (newAnswer ==2) //estado OK en ejecutado se marca automáticamente SAC sin valor
        {
            allItems.get(position).setAnswerSAC(stateToDate(0)); //marcar como sin valor (blanco)
            allItems.get(position).setAnswerSacEnum(0);
        }

        hasBeenModified=true;
        customizingAdapter.notifyDataSetChanged();
        showPendingItems();
    }

    /**
     * Applies the same works toggle as okPressed, including the customer-service reset when the
     * new state is 2.
     */
    public void koPressed(View view)
    {
        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);//guardar respuesta
        int newAnswer;

        if(dateToState(allItems.get(position).getAnswerWorks())==1)//es KO
            newAnswer = 2;
        else newAnswer = 1; //no es KO

        allItems.get(position).setAnswerWorks(stateToDate(newAnswer));

        allItems.get(position).setDetailModified(true);

        if (newAnswer==2)//al marcar como ejecutado se deja SAC sin valor
        {
            allItems.get(position).setAnswerSAC(stateToDate(0));
            allItems.get(position).setAnswerSacEnum(0);
        }

        hasBeenModified = true;
        customizingAdapter.notifyDataSetChanged();

        showPendingItems();
    }

    /**
     * Opens the detail screen for one row in works mode with editing allowed; the edited item
     * comes back through onActivityResult.
     */
    public void plusPressed(View view) {

        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        //mandar a la siguiente activity el item pulsado
        JsonHandler jh = new JsonHandler(this);

        // Only the selected item is serialized, so the detail screen never sees the rest of the
        // list.
        String jsonStr = jh.createJsonWithOneCustomizingItemData(allItems.get(position));

        Intent intent = new Intent(this, DetailChecklistActivity.class);
        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_CUSTOMIZINGS);
        //enviar el json con el CustomizingItem únicamente de un elemento
        intent.putExtra("jsonStr", jsonStr);
        intent.putExtra("canEdit", true);
        intent.putExtra("theProductId", theProductId);
        intent.putExtra("productName", getIntent().getStringExtra("productName"));
        intent.putExtra("off_line", offLine);
        intent.putExtra("isWorksView", true);
        intent.putExtra("reform", allItems.get(position).isReformItem());
        if (offLine)
            intent.putExtra("off_line_message", offLineMessage.getText().toString());

        startActivityForResult(intent, REQUEST_DETAIL_CUSTOMIZING);
    }

    /**
     * Middle-column (audit) button; answers use 2 = OK, 1 = KO, 0 = no value, stored both as a
     * date through stateToDate and as an enum.
     */
    public void okPressedRef(View view) {

        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        // The position is saved before the rights check, so even a refused press moves the
        // restored scroll position.
        saveStatus(position);
        int newAnswer=0; //respuesta 2 OK, 1 KO, 0 sin valor

        if (!userHasRightsForMiddleColumn(true))
        {
            return;//si no tiene derecho el usuario no se sigue
        }

        // Pressing OK again on an OK answer clears it to 0; any other value becomes 2.
        if(allItems.get(position).getAnswerReformsEnum() == 2)
            newAnswer = 0; //si ya era OK se reconsidera la respuesta
        else newAnswer = 2;

        allItems.get(position).setAnswerReforms(stateToDate(newAnswer));
        allItems.get(position).setAnswerReformsEnum(newAnswer);
        allItems.get(position).setDetailModified(true);

        hasBeenModified = true;
        customizingAdapter.notifyDataSetChanged();
        showPendingItems();
    }

    /**
     * Audit KO toggle: 1 becomes 0, anything else becomes 1.
     */
    public void koPressedRef(View view) {
        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        int newAnswer=0;

        if (!userHasRightsForMiddleColumn(true))
        {
            return;//si no tiene derecho el usuario no se sigue
        }

        if(allItems.get(position).getAnswerReformsEnum() == 1)
            newAnswer=0; //reconsidera la respuesta
        else newAnswer=1;

        allItems.get(position).setAnswerReforms(stateToDate(newAnswer));
        allItems.get(position).setAnswerReformsEnum(newAnswer);
        allItems.get(position).setDetailModified(true);

        // An audit KO forces the works answer back to state 1 (null date), which counts again as
        // pending execution.
        if(newAnswer==1)// si se pone KO en auditoría el trabajo no puede estar ejecutado
            allItems.get(position).setAnswerWorks(stateToDate(1));

        hasBeenModified = true;
        customizingAdapter.notifyDataSetChanged();
        showPendingItems();
    }


    /**
     * Opens the detail screen in audit mode; canEdit is checked without a toast so the user is not
     * warned before the screen opens.
     */
    public void plusPressedRef(View view) {

        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        //mandar a la siguiente activity el item pulsado
        JsonHandler jh = new JsonHandler(this);

        String jsonStr = jh.createJsonWithOneCustomizingItemData(allItems.get(position));

        Intent intent = new Intent(this, DetailChecklistActivity.class);
        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_CUSTOMIZINGS);
        intent.putExtra("jsonStr", jsonStr);
        intent.putExtra("canEdit", userHasRightsForMiddleColumn(false));//para evitar repetir mensaje
        intent.putExtra("productName",   getIntent().getStringExtra("productName"));
        intent.putExtra("theProductId",   theProductId);
        intent.putExtra("off_line", offLine);
        intent.putExtra("worksView", false);
        intent.putExtra("reform", allItems.get(position).isReformItem());

        if (offLine)
            intent.putExtra("off_line_message", offLineMessage.getText().toString());

        startActivityForResult(intent, REQUEST_DETAIL_CUSTOMIZING);
    }

    /**
     * Right-column (customer service) OK toggle, gated by the "SAC" role: 2 becomes 0, anything
     * else becomes 2.
     */
    public void okPressedSac(View view) {

        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        int newAnswer=0;

        if(!userHasRightsForRightColumn( true))
        {
            return;
        }

        if(allItems.get(position).getAnswerSacEnum() == 2)
            newAnswer=0;
        else newAnswer=2;

        allItems.get(position).setAnswerSAC(stateToDate(newAnswer));
        allItems.get(position).setAnswerSacEnum(newAnswer);
        allItems.get(position).setDetailModified(true);

        hasBeenModified = true;
        customizingAdapter.notifyDataSetChanged();
        showPendingItems();
    }

    /**
     * Customer-service KO toggle: 1 becomes 0, anything else becomes 1; a new KO also resets works
     * to state 1.
     */
    public void koPressedSac(View view) {
        // Seleccionar el item correspondiente a la fila
        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        int newAnswer=0;

        if (!userHasRightsForRightColumn(true))
        {
            return; //no dibuja nada si no hay derecho
        }

        if(allItems.get(position).getAnswerSacEnum() == 1)
            newAnswer=0;
        else newAnswer=1;

        allItems.get(position).setAnswerSAC(stateToDate(newAnswer));
        allItems.get(position).setAnswerSacEnum(newAnswer);
        allItems.get(position).setDetailModified(true);

        if(newAnswer==1)// si se pone KO en SAC el trabajo no puede estar ejecutado
            allItems.get(position).setAnswerWorks(stateToDate(1));


        hasBeenModified = true;
        customizingAdapter.notifyDataSetChanged();
        showPendingItems();
    }

    /**
     * Opens the detail screen in customer-service mode, with isSac set and editing allowed only
     * for the "SAC" role.
     */
    public void plusPressedSac(View view) {

        int position = itemsListView.getPositionForView((View) view.getParent());
        saveStatus(position);
        //mandar a la siguiente activity el item pulsado
        JsonHandler jh = new JsonHandler(this);

        String jsonStr = jh.createJsonWithOneCustomizingItemData(allItems.get(position));

        Intent intent = new Intent(this, DetailChecklistActivity.class);
        intent.putExtra("windowType", DetailChecklistActivity.WINDOW_CUSTOMIZINGS);
        intent.putExtra("jsonStr", jsonStr);
        intent.putExtra("canEdit", userHasRightsForRightColumn( false));
        intent.putExtra("productName",   getIntent().getStringExtra("productName"));
        intent.putExtra("theProductId",   theProductId);
        intent.putExtra("off_line", offLine);
        intent.putExtra("worksView", false);
        intent.putExtra("isSac", true);
        intent.putExtra("reform", allItems.get(position).isReformItem());

        if (offLine)
            intent.putExtra("off_line_message", offLineMessage.getText().toString());

        startActivityForResult(intent, REQUEST_DETAIL_CUSTOMIZING);
    }


    /**
     * Role check against "OBRA", ignoring case; the toast is shown only when rights are missing
     * and showToast is true.
     */
    private boolean userHasRightsForLeftColumn(boolean showToast) {
        LoginHandler lh = new LoginHandler(this);

        boolean userRights = lh.getUserRole().equalsIgnoreCase("OBRA");

        if ((!userRights)&&(showToast))
        {
            showUserWithoutRightsMessage();
        }
        return userRights;
    }

    /**
     * Rights come from a numeric value kept by LoginHandler; any non-zero value grants the audit
     * column.
     */
    private boolean userHasRightsForMiddleColumn(boolean showToast) {

        LoginHandler lh = new LoginHandler(this);

        int userRights = lh.getSCLEquipamientoReformas();

        if ((userRights==0)&&(showToast))
        {
            showUserWithoutRightsMessage();
        }
        return (userRights != 0);
    }



    /**
     * Grants the customer-service column only when the user role equals "SAC", ignoring case.
     */
    private boolean userHasRightsForRightColumn(boolean showToast) {
        LoginHandler lh = new LoginHandler(this);

        boolean userRights = lh.getUserRole().equalsIgnoreCase("SAC");

        if ((!userRights)&&(showToast))
        {
            showUserWithoutRightsMessage();
        }
        return userRights;
    }

    /**
     * Opens IncidencesActivity for a new incidence on the same product, forwarding the product
     * extras received by this activity; numericProductId defaults to 0 when absent.
     */
    private void toNewIncidence() {

        Product product = (Product) getIntent().getSerializableExtra("product");

        Intent newIntent = new Intent(this, IncidencesActivity.class);
        newIntent.putExtra("productName",   getIntent().getStringExtra("productName"));
        newIntent.putExtra("productId",   getIntent().getStringExtra("productId"));
        newIntent.putExtra("numericProductId", getIntent().getLongExtra("numericProductId", 0));
        newIntent.putExtra("product", product);
        newIntent.putExtra("newCustomizingIncidence", true);
        startActivity(newIntent);
    }

    private void showAlreadyAuditedMessage()
    {
        Toast.makeText(this, "Tarea ya revisada, no puede marcarse como no ejecutada",
                Toast.LENGTH_SHORT).show();
    }

    private void showStillNotPerformedMessage()
    {
        Toast.makeText(this, "Tarea no ejecutada, no puede marcarse como revisada",
                Toast.LENGTH_SHORT).show();
    }

    private void showUserWithoutRightsMessage()
    {
        Toast.makeText(this, "Su usuario no dispone de permisos para modificar este campo",
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Merges an item edited on the detail screen back into allItems; the reform extra picks the
     * json parser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (allItems==null)
        {
            TMprint.d(this, "TM", "CustomizingActivity onActivityResult.");
        }

        if (requestCode == REQUEST_DETAIL_CUSTOMIZING && resultCode == RESULT_OK)
        {
            boolean reform = data.getBooleanExtra("reform", false);

            String jsonStr = data.getStringExtra("json_string");
            JsonHandler jh = new JsonHandler(this);

            ArrayList<CustomizingItem> items;

            if (reform)
                items = jh.extractReformsJson(jsonStr);
            else
                items = jh.extractCustomizingsJson(jsonStr);

            // The returned json holds a single item, so the first parsed element is the edited
            // one.
            CustomizingItem modifiedItem = items.get(0);

            // New photos from all three columns are added to the running total that the discard
            // dialog reports.
            int addedImages = modifiedItem.getLocalPhotos().size() +
                    modifiedItem.getLocalPhotosAudit().size() +
                    modifiedItem.getLocalPhotosSac().size();

            totalNumberOfAddedImages += addedImages;
            hasBeenModified = true;
            modifiedItem.setDetailModified(true);
            replaceModifiedItem(modifiedItem);
            customizingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear search by question id; if no item matches, or allItems is null, nothing is replaced
     * and the edit is dropped from the list.
     */
    private void replaceModifiedItem(CustomizingItem modifiedItem) {

        int index = -1;

        if (allItems==null)
        {
            TMprint.d(this, "TM", "CustomizingActivity replaceModifiedItem allItems is null, esto no debería ocurrir");
        }

        for (int i=0; (allItems != null)&&(i < allItems.size()); i++)
        {
            if (allItems.get(i).getQuestionRecId()==modifiedItem.getQuestionRecId())
            {
                index = i;
                break;
            }
        }
        if (index!=-1) allItems.set(index, modifiedItem);
    }


    /**
     * Asks for confirmation before sending; with full set to true, the full-checklist title and
     * message are the ones shown.
     */
    private void confirmUpload()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        boolean full = true;

        builder.setTitle( (full ? R.string.full_checklist : R.string.incomplete_checklist) );
        builder.setMessage( (full ? R.string.full_checklist_message : R.string.incomplete_checklist_message ) );
        builder.setPositiveButton(R.string.checklist_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //confirmar enviar las incidencias
                sendChecklist();
            }
        });

        builder.setNegativeButton(R.string.checklist_cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns false at the first item whose works answer is state 1; an empty list returns true.
     */
    private boolean checkAllItemsAnsweredOk()
    {
        for (int i=0; i < allItems.size() ; i++)
        {
            CustomizingItem item = allItems.get(i);

            if ( dateToState(item.getAnswerWorks())==1 ) //si hay algún KO salir vale false
                return false;
        }
        return true;
    }

    /**
     * Comments are folded into the logs first so that the jsons generated next contain them.
     */
    private void sendChecklist()
    {
        updateLogs();

        //guardar localmente y generar los json a subir
        new GenerateJsonAsync().executeUI();
    }

    /**
     * For each item and each of the three comment kinds, a non-empty pending comment is appended
     * to the existing log as "user, yyyy/MM/dd HH:mm:ss" on one line, then the comment, then a
     * blank line; the pending field itself is left as it is.
     */
    private void updateLogs()
    {
        //modificar y guardar el item

        String newLog, dateString;

        for (int i=0; i<allItems.size(); i++)
        {
            CustomizingItem item = allItems.get(i);

            if (!item.getAddCommentWorks().equalsIgnoreCase(""))
            {
                newLog = item.getCommentWorks(); //leo el antiguo
                newLog += getUserName() + ", ";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                dateString = sdf.format(new Date());

                newLog += dateString + "\n";
                newLog += item.getAddCommentWorks()+"\n\n";
                item.setCommentWorks(newLog);
            }

            if (!item.getAddCommentReforms().equalsIgnoreCase(""))
            {
                newLog = item.getCommentReforms(); //leo el antiguo
                newLog += getUserName() + ", ";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                dateString = sdf.format(new Date());

                newLog += dateString + "\n";
                newLog += item.getAddCommentReforms()+"\n\n";
                item.setCommentReforms(newLog);
            }

            if (!item.getAddCommentSAC().equalsIgnoreCase(""))
            {
                newLog = item.getCommentSAC(); //leo el antiguo
                newLog += getUserName() + ", ";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                dateString = sdf.format(new Date());

                newLog += dateString + "\n";
                newLog += item.getAddCommentSAC()+"\n\n";
                item.setCommentSAC(newLog);
            }
        }
    }

    /**
     * Saves both local jsons and builds the upload jsons off the UI thread behind a progress
     * dialog, then closes the activity.
     */
    private class GenerateJsonAsync extends TaskRunner<ChecklistItem, String>
    {
        private JsonHandler jh;
        private ServiceHandler sh;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.please_wait));

            // Handlers are created in onPreExecute, on the UI thread, and then used from
            // doInBackground.
            jh = new JsonHandler(CustomizingActivity.this);
            sh = new ServiceHandler(CustomizingActivity.this);
        }

        @Override
        protected String doInBackground(ChecklistItem... params)
        {
            TMprint.d(CustomizingActivity.this, "TM", "CustomizingActivity doInBackground inicio ¿Hace algo con allitems?");

            //actualizar y guardar el json local de reformas
            String newJsonStrReforms = jh.updateLocalCustomizingsJson(allItems, true);

            String urlReforms = createUrl (theProductId, true);

            // Saved under the same URL key the download tasks read, so a later offline load shows
            // these edits.
            sh.saveJson(CustomizingActivity.this, urlReforms, newJsonStrReforms, "");

            //actualizar y guardar el json local de personalizaciones
            String newJsonStrCustomizings = jh.updateLocalCustomizingsJson(allItems, false);

            String urlCustomizings = createUrl (theProductId, false);

            sh.saveJson(CustomizingActivity.this, urlCustomizings, newJsonStrCustomizings, "");

            //crear los json a subir a partir de todos los items actuales (tanto personalizaciones como reforma)
            jh.createAllCustomizingJsonsToUpload(allItems, theProductId, getUserName(), getPassword());

            if (allItems==null){ TMprint.d(CustomizingActivity.this, "TM", "allitems es null."); }

            TMprint.d(CustomizingActivity.this, "TM", "CustomizingActivity doInBackground fin.");

            return "";
        }

        /**
         * Returning RESULT_OK tells the caller the checklist was queued; the activity then closes.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            dismissProgressDialog();

            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Maps an answer date to a state: null date → 1, empty date → 0, any other date → 2. The null
     * check comes first, so a date both helpers match counts as 1.
     */
    private int dateToState(Date date){

        boolean nullDate = DateUtils.isNullDate(date);
        boolean emptyDate = DateUtils.isEmptyDate(date);

        if (nullDate) return 1;
        if (emptyDate) return 0;

        return 2;

    }

    /**
     * Inverse of dateToState: 0 → empty date, 1 → null date, 2 → the current device time; any
     * other value is treated as 0.
     */
    private Date stateToDate(int state){

        switch(state) {
            case 0:
                return DateUtils.emptyDate();
            case 1:
                return DateUtils.nullDate();
            case 2:
                return new Date(); //la fecha actual, no la del servidor, el día local del ordenador.
            default:

                return DateUtils.emptyDate();
        }
    }

    /**
     * Second load step: fetches reforms, appends them to the customizings already in allItems, and
     * draws the list.
     */
    private class DownloadReforms extends TaskRunner<String, String>
    {
        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.please_wait));

            uploadHandler = UploadHandler.getInstance(CustomizingActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params)
        {
            ServiceHandler sh = new ServiceHandler(CustomizingActivity.this);
            boolean connection = sh.internetConnection();

            String urlString = params[0];

            // Downloads are skipped while this product has checklist uploads pending, so queued
            // local edits are not replaced by server data.
            isUploading = uploadHandler.hasChecklistPendingUploads(theProductId);

            if (connection && !isUploading)
            {
                // Download and save json data
                String jsonStr = sh.downloadUrl(urlString);

                // A failed download falls through to the stored copy below.
                if (jsonStr != null) {
                    sh.saveJson(CustomizingActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }
            }
            // If connection failed or upload is in progress, then load last saved json data
            return sh.loadJson(CustomizingActivity.this, urlString, "");
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            dismissProgressDialog();

            ServiceHandler sh = new ServiceHandler(CustomizingActivity.this);

            if (result != null) {
                // A non-null age means the json came from local storage; the date stamp is removed
                // before parsing and the offline flag is set.
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null) {
                    showLocalDataMessage(localDataAge);
                    result = sh.removeDate(result);

                    offLine = true;
                }
                else {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else {
                // When result is null the error banner is shown and parsing still goes ahead with
                // the null result.
                showErrorReadingChecklist();
            }

            JsonHandler jh = new JsonHandler(CustomizingActivity.this);

            // Reforms are appended after customizings, so customizing rows come first in the list.
            if (allItems!=null && allItems.size()>0)//añadir las reformas a las personalizaciones ya descargadas
            {
                allItems.addAll(jh.extractReformsJson(result));
                TMprint.d(CustomizingActivity.this, "TM", "CustomizingActivity onPostExecute allItems!=null && allItems.size()>0");

            }

            else
            {
                allItems = jh.extractReformsJson(result);
                TMprint.d(CustomizingActivity.this, "TM", "CustomizingActivity onPostExecute else");

            }

            // Keeps allItems non-null so showCheckList and the row handlers can iterate it.
            if (allItems==null)
            {
                allItems = new ArrayList<>();
                TMprint.d(CustomizingActivity.this, "TM", "CustomizingActivity onPostExecute 3º");

            }

            showCheckList();
        }
    }

    /**
     * First load step: fetches customizings with the same online-or-stored rule as
     * DownloadReforms, replaces allItems with them, then starts the reform download.
     */
    private class DownloadCustomizings extends TaskRunner<String, String>
    {
        private UploadHandler uploadHandler;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.please_wait));

            uploadHandler = UploadHandler.getInstance(CustomizingActivity.this, null);
        }

        @Override
        protected String doInBackground(String... params)
        {
            ServiceHandler sh = new ServiceHandler(CustomizingActivity.this);
            boolean connection = sh.internetConnection();

            String urlString = params[0];

            // Same guard as in DownloadReforms: pending uploads for this product force the stored
            // copy.
            isUploading = uploadHandler.hasChecklistPendingUploads(theProductId);

            if (connection && !isUploading)
            {
                // Download and save json data
                String jsonStr = sh.downloadUrl(urlString);

                if (jsonStr != null) {
                    sh.saveJson(CustomizingActivity.this, urlString, jsonStr, "");
                    return jsonStr;
                }
            }
            // If connection failed or upload is in progress, then load last saved json data
            return sh.loadJson(CustomizingActivity.this, urlString, "");
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            dismissProgressDialog();

            ServiceHandler sh = new ServiceHandler(CustomizingActivity.this);

            if (result != null) {
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null) {
                    showLocalDataMessage(localDataAge);
                    result = sh.removeDate(result);

                    offLine = true;
                }
                else {
                    hideLocalDataMessage();
                    offLine = false;
                }
            } else {
                showErrorReadingChecklist();
            }

            JsonHandler jh = new JsonHandler(CustomizingActivity.this);

            // Replaces any earlier list; DownloadReforms then appends its items to this one.
            allItems = jh.extractCustomizingsJson(result);

            // The reform download starts only after the customizings are stored in allItems, so
            // the append in DownloadReforms finds them.
            getReforms();//ahora me bajo las reformas
        }

    }

}
