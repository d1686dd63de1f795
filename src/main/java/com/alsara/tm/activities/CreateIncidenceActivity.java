/*
 * Screen for creating a new incidence, or editing one passed in the launching intent, that returns
 * the result as a serializable Incidence in the activity result. onCreate reads the intent extras
 * first, because incidenceToEdit, brandNewIncidence, markAsFinished and fullAccess decide how each
 * later fill step preselects spinners, dates and texts. Chapters come from a map in the intent.
 * Reasons and rooms are fetched by two background tasks that fill their spinners when they finish,
 * falling back to locally saved JSON. Spinner listeners toggle the not-applicable and finished
 * sections, LoginHandler permissions gate date changes and unfinishing, and addIncidence validates
 * the inputs before building the result.
 */
package com.alsara.tm.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Subchapter;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Extends BaseActivity, which supplies showProgressDialog, dismissProgressDialog and the
 * finishedActivity flag used below; all state lives in fields set during onCreate and read later
 * by the listeners and the save action.
 */
public class CreateIncidenceActivity extends BaseActivity {

    private TextView productName, listNumber;
    private EditText incidenceDescription, notApplicableDetails, finishedDetails;
    private TextView titleDescriptionNotApplicable, titleFinishedDetails;
    private Button buttonDate, buttonSave, buttonFinishedDate;
    private ImageView spinnerImageChapter, spinnerImageSubchapter, spinnerImageApplicable,
            spinnerImageEstancia, spinnerImageMaterial, spinnerImageReasonNotApplicable,
            spinnerImageFinished;
    private LinearLayout containerFinishedDate;
    private LinearLayout containerReasonNotApplicable;
    /**
     * Dates shown on the two date buttons; fillDates formats both, so neither may be null when it
     * runs. finishedDate also carries the finished state: it is replaced by DateUtils.nullDate()
     * whenever the finished spinner reads NO.
     */
    private Date startDate, finishedDate;
    /**
     * Remembers which button opened the picker, so the single onDateSet callback knows which date
     * to replace and which permission rule checkUserRights applies.
     */
    private boolean finishedDateBeingEdited;
    /**
     * Set from the intent at the start of onCreate; a new incidence always gets fullAccess and
     * never markAsFinished.
     */
    private boolean brandNewIncidence, markAsFinished, fullAccess;
    private Spinner spinnerApplicable;
    private Spinner spinnerFinished;
    private Spinner spinnerReasonNotApplicable;
    /**
     * Shared SÍ/NO list behind the applicable, material and finished spinners; index 0 is SÍ and
     * index 1 is NO, and several methods rely on those positions.
     */
    private ArrayList<String> typesList;
    /**
     * Filled asynchronously by DownloadReasonsNotApplicable with a "-" placeholder at index 0;
     * stays null until that task returns a list.
     */
    private ArrayList<String> reasonsList;

    /**
     * Chapter/subchapter map from the intent. Its keys are looked up with the edited incidence's
     * subchapter value, and its values carry chapter name, subchapter name, id and a date; an
     * entry counts as active only while that date is a null date.
     */
    private HashMap<String,Subchapter> chaptersList;
    /**
     * Distinct active chapter names sorted ignoring case; the data behind spinnerChapter.
     */
    private ArrayList<String> chapterNames;
    private Spinner spinnerChapter;
    private Spinner spinnerSubchapter;

    /**
     * Rooms from DownloadEstancias with "-" prepended; null until that task delivers a list.
     */
    private ArrayList<String> estanciasList;
    private Spinner spinnerEstancia;
    private Spinner spinnerMaterial;
    /**
     * Null for a new incidence; otherwise the serialized Incidence from the intent, which the fill
     * steps read to preselect values.
     */
    private Incidence incidenceToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_incidence);
        productName = findViewById(R.id.product);
        listNumber = findViewById(R.id.listNumber);
        incidenceDescription = findViewById(R.id.incidence_details);
        buttonDate = findViewById(R.id.button_start_date);
        buttonSave = findViewById(R.id.button_save);
        spinnerChapter = findViewById(R.id.spinner_chapter);
        spinnerSubchapter = findViewById(R.id.spinner_subchapter);
        spinnerApplicable = findViewById(R.id.spinner_correct);
        spinnerReasonNotApplicable = findViewById(R.id.spinner_reason_incorrect);
        spinnerEstancia = findViewById(R.id.spinner_estancia);
        spinnerMaterial = findViewById(R.id.spinner_material);
        containerReasonNotApplicable = findViewById(R.id.containerReasonIncorrect);
        titleDescriptionNotApplicable = findViewById(R.id.titleDetailsIncorrect);
        notApplicableDetails = findViewById(R.id.incorrect_details);
        spinnerImageChapter = findViewById(R.id.spinner_chapter_arrow);
        spinnerImageSubchapter = findViewById(R.id.spinner_subchapter_arrow);
        spinnerImageApplicable = findViewById(R.id.spinner_correct_arrow);
        spinnerImageReasonNotApplicable = findViewById(R.id.spinner_reason_incorrect_arrow);
        spinnerImageEstancia = findViewById(R.id.spinner_estancia_arrow);
        spinnerImageMaterial = findViewById(R.id.spinner_material_arrow);
        spinnerFinished = findViewById(R.id.spinner_finished);
        spinnerImageFinished = findViewById(R.id.spinner_finished_arrow);
        containerFinishedDate = findViewById(R.id.container_finished_date);
        buttonFinishedDate = findViewById(R.id.button_finished_date);
        titleFinishedDetails = findViewById(R.id.titleDetailsFinished);
        finishedDetails = findViewById(R.id.finished_details);
        //adjust drawables for each spinner
        InterfaceUtils iu = new InterfaceUtils();
        // Both date buttons get the arrow drawable on their right, and each spinner arrow is
        // scaled using the start-date button's text size as the common height.
        iu.addImageToButton(buttonDate, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), InterfaceUtils.IMAGE_RIGHT);
        iu.addImageToButton(buttonFinishedDate, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), InterfaceUtils.IMAGE_RIGHT);
        iu.scaleImageToTextHeight(spinnerImageChapter, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageSubchapter, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageApplicable, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageReasonNotApplicable, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageEstancia, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageMaterial, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        iu.scaleImageToTextHeight(spinnerImageFinished, ContextCompat.getDrawable(this,R.drawable.spinner_arrow), buttonDate.getTextSize());
        //get extras
        brandNewIncidence = isItABrandNewIncidence();
        if (brandNewIncidence) {
            markAsFinished = false;
            fullAccess = true;
        }
        else {
            // Only existing incidences take these two flags from the intent; a missing extra
            // counts as false.
            markAsFinished = mustBeMarkedAsFinished();
            fullAccess = userHasFullAccess();
        }
        // Order matters: the dates exist before fillDates formats them, the yes/no spinners get
        // adapters before setUpAsExecuted and the visibility calls read their positions, and
        // chapters load before the chapter listener can fill subchapters. The two downloads only
        // start here and fill their spinners later.
        getProductName();
        getListNumber();
        createProposedDates();
        fillDates();
        fillYesNoTypes();
        fillChapters();
        getReasonsNotApplicable();
        getEstancias();
        // The finished spinner is forced to SÍ before visibility is synced on the next lines, so
        // the finished-date section is shown.
        if (markAsFinished) setUpAsExecuted();
        // Visibility is synced by direct calls because the listeners are only attached further
        // down.
        showNotApplicableData(spinnerApplicable.getSelectedItemPosition());
        showDetailsFinishedData(spinnerFinished.getSelectedItemPosition());
        // An existing incidence gets its free texts copied in, and the save button reads ENVIAR
        // instead.
        if (!brandNewIncidence) {
            fillRemainingIncidenceData();
            buttonSave.setText("ENVIAR");
        }
        // Applied after all values are filled; it disables the start date and description, and the
        // finished controls unless markAsFinished is set.
        if (!fullAccess) disableFullAccess();
        //put initial focus on some element
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        notApplicableDetails.requestFocus();
        //Set actions
        buttonDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The current start date seeds the picker; false marks it as the reported date for
                // the rights check.
                showDatePicker(startDate, false);
            }
        });
        buttonFinishedDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // true routes the chosen day into finishedDate and the executed-date rights rules.
                showDatePicker(finishedDate, true);
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success addIncidence finishes the activity with the result; on a failed check
                // it only shows a toast and the screen stays open.
                addIncidence();
            }
        });
        spinnerApplicable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 (NO) shows the reason and detail fields; 0 hides them and resets the
                // reason.
                showNotApplicableData(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerChapter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each chapter selection rebuilds the subchapter adapter from chaptersList;
                // Spinner also reports its initial selection after layout, which is how the
                // subchapter list is first filled.
                fillSubchapters(spinnerChapter.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerFinished.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Goes through showDetailsFinishedData, which may refuse a switch to NO and put
                // the spinner back on SÍ.
                showDetailsFinishedData(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns whether the intent lacks an incidenceToEdit extra and, as a side effect, stores the
     * deserialized incidence, or null, in the field.
     */
    private boolean isItABrandNewIncidence() {
        if (getIntent().hasExtra("incidenceToEdit")) {
            incidenceToEdit = (Incidence) getIntent().getSerializableExtra("incidenceToEdit");
            return false;
        }
        else {
            incidenceToEdit = null;
            return true;
        }
    }

    private boolean mustBeMarkedAsFinished() {
        return getIntent().getBooleanExtra("markAsFinished",false);
    }

    private boolean userHasFullAccess() {
        return getIntent().getBooleanExtra("fullAccess",false);
    }

    /**
     * Puts the screen into executed state only when the finished spinner is not already on SÍ:
     * today becomes the executed date, both buttons are redrawn and SÍ is selected. An incidence
     * already marked finished keeps its stored date.
     */
    private void setUpAsExecuted() {
        if (spinnerFinished.getSelectedItemPosition() != 0) {
            finishedDate = new Date();
            fillDates();
            spinnerFinished.setSelection(0);
        }
    }

    /**
     * Read-only mode for users without full access: the reported date and description can't
     * change, and the finished spinner and date stay usable only when the caller asked to mark the
     * incidence as finished. Chapter, room and other spinners are left enabled.
     */
    private void disableFullAccess() {
        buttonDate.setEnabled(false);
        incidenceDescription.setEnabled(false);
        spinnerFinished.setEnabled(markAsFinished);
        buttonFinishedDate.setEnabled(markAsFinished);
    }

    private void getProductName() {
        productName.setText(getIntent().getStringExtra("productName"));
    }

    private void getListNumber() {
        // A missing listNumber extra shows as 0.
        String listNumberString = String.valueOf(getIntent().getLongExtra("listNumber",0));
        listNumber.setText(listNumberString);
    }

    /**
     * New incidences start today, with the deprecated Date(0,0,1) constructor as the finished
     * date; existing ones copy both dates from incidenceToEdit.
     */
    private void createProposedDates() {
        if (brandNewIncidence) {
            startDate = new Date();
            finishedDate = new Date(0,0,1);
        }
        else {
            startDate = incidenceToEdit.getDate();
            finishedDate = incidenceToEdit.getDateFinished();
        }
    }

    /**
     * Both dates are formatted day/month/year in the default time zone; called again whenever
     * either date changes.
     */
    private void fillDates() {
        buttonDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(startDate));
        buttonFinishedDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(finishedDate));
    }

    /**
     * The two preselections invert differently: for the applicable spinner NO means not
     * applicable, so a not-applicable incidence selects 1, while for the material spinner SÍ means
     * material requested, so a request selects 0.
     */
    private void fillYesNoTypes() {
        typesList = new ArrayList<>();
        typesList.add("S\u00cd"); //0
        typesList.add("NO"); //1
        ArrayAdapter<String> adapterApplicable = new ArrayAdapter<String>(this, R.layout.select_access_type_item, typesList);
        adapterApplicable.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerApplicable.setAdapter(adapterApplicable);
        ArrayAdapter<String> adapterMaterial = new ArrayAdapter<String>(this, R.layout.select_access_type_item, typesList);
        adapterMaterial.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerMaterial.setAdapter(adapterMaterial);
        ArrayAdapter<String> adapterFinished = new ArrayAdapter<String>(this, R.layout.select_access_type_item, typesList);
        adapterMaterial.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerFinished.setAdapter(adapterMaterial);
        // A new incidence defaults to applicable, no material and not finished.
        if (brandNewIncidence) {
            spinnerApplicable.setSelection(0);
            spinnerMaterial.setSelection(1);
            spinnerFinished.setSelection(1);
        }
        else {
            spinnerApplicable.setSelection(incidenceToEdit.isNotApplicable()?1:0);
            spinnerMaterial.setSelection(incidenceToEdit.isMaterialRequest()?0:1);
            // An existing incidence counts as done when its finished date lies after this fixed
            // limit; otherwise NO is selected.
            Date limitDate = new Date(-2205000000000L);
            boolean done = incidenceToEdit.getDateFinished().after(limitDate);
            spinnerFinished.setSelection(done?0:1);
        }
    }

    /**
     * Shows the reason container, its title and the detail field only for position 1. Position 0
     * also puts the reason spinner back on index 0, the "-" placeholder once reasons are loaded.
     */
    private void showNotApplicableData(int position) {
        boolean show = position == 1 ? true : false; //1 is "NO"
        containerReasonNotApplicable.setVisibility(show?LinearLayout.VISIBLE:LinearLayout.GONE);
        titleDescriptionNotApplicable.setVisibility(show?TextView.VISIBLE:TextView.GONE);
        notApplicableDetails.setVisibility(show?EditText.VISIBLE:EditText.GONE);
        if (position == 0) spinnerReasonNotApplicable.setSelection(0);
    }

    /**
     * Syncs the finished section with the spinner and keeps finishedDate consistent: SÍ without a
     * stored date sets today, NO replaces it with DateUtils.nullDate(). Leaving an existing date
     * for NO needs canMarkAsUnfinished. Example: an ordinary user editing an incidence finished on
     * an earlier day picks NO; canMarkAsUnfinished returns false, position becomes 0 with a toast,
     * and finishedDate is left as it was.
     */
    private void showDetailsFinishedData(int position) {
        boolean hadPreviousDate = !DateUtils.isNullDate(finishedDate);
        boolean show = position == 0 ? true : false; //0 is "SI"
        if (position != 0 && hadPreviousDate && !canMarkAsUnfinished()) {
            position = 0;
            spinnerFinished.setSelection(position);
            showErrorMessage("Su usuario no dispone de permisos para modificar este campo");
        }
        titleFinishedDetails.setVisibility(show?TextView.VISIBLE:TextView.GONE);
        containerFinishedDate.setVisibility(show?LinearLayout.VISIBLE:LinearLayout.GONE);
        finishedDetails.setVisibility(show?EditText.VISIBLE:EditText.GONE);
        // The date is only filled in when none was stored, so switching back to SÍ keeps an
        // earlier executed date.
        if (position == 0 && !hadPreviousDate) {
            finishedDate = new Date();
            fillDates();
        }
        else if (position == 1) finishedDate = DateUtils.nullDate(); //we have to mark it with a null date
    }

    /**
     * Reads the chapter map from the intent, builds the name list and, when editing, selects the
     * chapter that owns the incidence's subchapter; an unknown subchapter or a chapter missing
     * from the list falls back to index 0.
     */
    private void fillChapters() {
        chaptersList = (HashMap<String, Subchapter>) this.getIntent().getSerializableExtra("chaptersList");
        extractChapters();
        ArrayAdapter<String> adapterChapters = new ArrayAdapter<String>(this, R.layout.select_access_type_item, chapterNames);
        adapterChapters.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerChapter.setAdapter(adapterChapters);
        //select the chapter of the incidence being edited
        if (!brandNewIncidence) {
            int position = 0;
            Subchapter subchapter = chaptersList.get(incidenceToEdit.getSubchapter());
            if (subchapter != null) {
                String chapterTxt = subchapter.getChapter();
                position = chapterNames.indexOf(chapterTxt);
                if (position == -1) position = 0;
            }
            spinnerChapter.setSelection(position);
        }
    }

    /**
     * Collects each chapter name once, ignoring case, and only when at least one of its
     * subchapters is active, then sorts ignoring case. Each new name scans the map again in
     * activeSubchapters, so the work grows with the square of the map size.
     */
    private void extractChapters() {
        chapterNames = new ArrayList<>();
        for (Map.Entry<String, Subchapter> entry : chaptersList.entrySet()) {
            String name = entry.getValue().getChapter();
            if (!nameExists(name, chapterNames) && activeSubchapters(name)) {
                chapterNames.add(name);
            }
        }
        Collections.sort(chapterNames, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
    }

    /**
     * Case-insensitive membership test, so "Obra" and "OBRA" count as one chapter.
     */
    private boolean nameExists(String name, ArrayList<String> names) {
        for (String s: names) {
            if (name.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * True if any entry of this chapter, compared ignoring case, has a null date in DateUtils'
     * sense; entries with a real date are left out of this screen.
     */
    private boolean activeSubchapters(String entryName) {
        for (Map.Entry<String, Subchapter> entry : chaptersList.entrySet()) {
            String name = entry.getValue().getChapter();
            Date date = entry.getValue().getDate();
            if (entryName.equalsIgnoreCase(name) && DateUtils.isNullDate(date)) return true;
        }
        return false;
    }

    /**
     * Lists the active subchapter names of the given chapter, sorted ignoring case, and installs
     * them as a new adapter, which drops any earlier selection. When editing, every call reselects
     * the incidence's own subchapter, falling back to index 0 when it is not in this chapter.
     */
    private void fillSubchapters(String chapter) {
        ArrayList<String> subchapterNames = new ArrayList<>();
        for (Map.Entry<String, Subchapter> entry : chaptersList.entrySet()) {
            String chapName = entry.getValue().getChapter();
            Date date = entry.getValue().getDate();
            if (chapName.equalsIgnoreCase(chapter) && DateUtils.isNullDate(date))
                subchapterNames.add(entry.getValue().getSubchapter());
        }
        Collections.sort(subchapterNames, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        ArrayAdapter<String> adapterSubchapters = new ArrayAdapter<String>(this, R.layout.select_access_type_item, subchapterNames);
        adapterSubchapters.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerSubchapter.setAdapter(adapterSubchapters);
        if (!brandNewIncidence) {
            Subchapter subchapter = chaptersList.get(incidenceToEdit.getSubchapter());
            int position = 0;
            if (subchapter != null) {
                String subchapterTxt = subchapter.getSubchapter();
                position = subchapterNames.indexOf(subchapterTxt);
                if (position == -1) position = 0;
            }
            spinnerSubchapter.setSelection(position);
        }
    }

    /**
     * Called from the download task once reasonsList exists; when editing, the stored reason is
     * selected by exact string match, and a reason not in the list selects the "-" at index 0.
     */
    private void fillReasons() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_access_type_item, reasonsList);
        adapter.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerReasonNotApplicable.setAdapter(adapter);
        if (!brandNewIncidence) {
            int position = reasonsList.indexOf(incidenceToEdit.getReasonNotApplicable());
            if (position == -1) position = 0;
            spinnerReasonNotApplicable.setSelection(position);
        }
    }

    /**
     * Same pattern as fillReasons for rooms: exact match on the stored room, else the "-"
     * placeholder.
     */
    private void fillEstancias() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_access_type_item, estanciasList);
        adapter.setDropDownViewResource(R.layout.select_access_type_dropdown_item);
        spinnerEstancia.setAdapter(adapter);
        if (!brandNewIncidence) {
            int position = estanciasList.indexOf(incidenceToEdit.getEstancia());
            if (position == -1) position = 0;
            spinnerEstancia.setSelection(position);
        }
    }

    /**
     * Copies only the free-text fields; spinner and date values were set by the earlier fill
     * steps.
     */
    private void fillRemainingIncidenceData() {
        incidenceDescription.setText(incidenceToEdit.getDescription());
        notApplicableDetails.setText(incidenceToEdit.getDetailNotApplicable());
        finishedDetails.setText(incidenceToEdit.getFinishedDetails());
    }

    /**
     * Opens a date dialog seeded with the given date. Calendar and DatePicker both count months
     * from 0, so a date in March passes MONTH 2 and comes back as monthOfYear 2 unchanged.
     */
    private void showDatePicker(Date date, boolean finished) {
        finishedDateBeingEdited = finished;
        // Create a new instance of DatePickerDialog and show it
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(java.util.Calendar.YEAR);
        int month = cal.get(java.util.Calendar.MONTH);
        int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        TMprint.d(CreateIncidenceActivity.this, "TM", "new date: " + year + "/" + monthOfYear + "/" + dayOfMonth);
                        // A fresh Calendar keeps the current time of day and only takes the picked
                        // year, month and day, so the checks below see the present time on the
                        // chosen day.
                        Calendar cal = Calendar.getInstance();
                        cal.set(java.util.Calendar.YEAR, year);
                        cal.set(java.util.Calendar.MONTH, monthOfYear);
                        cal.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date newDate = cal.getTime();
                        // Two gates: a day rejected by DateUtils.checkForPastDate gets the
                        // past-or-present toast, then checkUserRights decides; only when both pass
                        // is the date stored and the buttons redrawn.
                        if (!DateUtils.checkForPastDate(newDate)) showIncorrectDateMessage();
                        else if (!checkUserRights(newDate, finishedDateBeingEdited))
                            showErrorMessage("Su usuario no dispone de permisos para realizar esta modificaci\u00f3n");
                        else {
                            if (finishedDateBeingEdited) finishedDate = newDate;
                            else startDate = newDate;
                            fillDates();
                        }
                    }
                }, year, month, day);
        // The dialog is not shown once the activity is finishing, checked both through the
        // platform and the inherited finishedActivity flag.
        if (!isFinishing() && !finishedActivity) datePickerDialog.show();
    }

    /**
     * Permission rules for changing a date on an existing incidence, based on the user data
     * LoginHandler holds. Example: a user who is neither the creator nor a supervisor changes the
     * reported date; both reported-date rules fail, the executed-date rules don't apply, and false
     * is returned. The last rule reads the current finishedDate field, so it only covers a date
     * still unset being set to today.
     */
    private boolean checkUserRights(Date newDate, boolean finished) {
        if (brandNewIncidence) return true; //any user can create a new incidence (and later edit its details)
        LoginHandler lh = new LoginHandler(CreateIncidenceActivity.this);
        // Permission flags count as granted when non-zero.
        int SACSupervisor = lh.getSACSupervisor();
        int SACEditIncidences = lh.getSACEditarIncidencias();
        String userIdAxapta = lh.getUserIdAxapta();
        String createdBy = incidenceToEdit.getCreatedBy();
        if (!finished && userIdAxapta.equalsIgnoreCase(createdBy)) return true; //the creator of the incidence can edit the reported date
        if (!finished && SACSupervisor != 0) return true; //a supervisor can edit the reported date
        if (finished && (SACSupervisor != 0 || SACEditIncidences != 0)) return true; //a user with AX permissions can edit the executed date at any moment
        if (finished && DateUtils.isNullDate(finishedDate) && DateUtils.isSameDay(newDate, new Date())) return true; //anyone can set a missing executed date to today
        return false; //in any other situation, there are no rights to edit this date
    }

    /**
     * Decides whether the finished spinner may move to NO on an existing incidence. Besides
     * supervisors and editors, any user may do it when the stored executed date is null or today;
     * the check uses the date stored on incidenceToEdit, not the one shown on screen.
     */
    private boolean canMarkAsUnfinished() {
        if (brandNewIncidence) return true; //any user can mark as unfinished a new incidence (the user will be the creator of the incidence)
        LoginHandler lh = new LoginHandler(CreateIncidenceActivity.this);
        int SACSupervisor = lh.getSACSupervisor();
        int SACEditarIncidencias = lh.getSACEditarIncidencias();
        if (SACSupervisor != 0) return true; //a supervisor can mark as unfinished a previously finished incidence
        if (SACEditarIncidencias != 0) return true; // a manager can mark as unfinished a previously finished incidence
        //a usual user can only mark as unfinished the same day the incidence is marked as executed
        Date oldDate = incidenceToEdit.getDateFinished();
        if (DateUtils.isNullDate(oldDate)) return true; //if the incidence has no execution day, it can be marked as unfinished
        if (DateUtils.isSameDay(oldDate, new Date())) return true; //if the execution day is today, it can be marked as unfinished
        return false;
    }

    private void showIncorrectDateMessage() {
        // Used for days rejected by DateUtils.checkForPastDate.
        Toast toast = Toast.makeText(CreateIncidenceActivity.this, R.string.please_select_past_or_present_date, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Starts the background load and returns before data arrives; reasonsList and the spinner are
     * filled later in onPostExecute.
     */
    private void getReasonsNotApplicable() {
        DownloadReasonsNotApplicable dl = new DownloadReasonsNotApplicable();
        dl.executeUI("tmMotivosNoProcede");
    }

    /**
     * Loads the reasons through TaskRunner's pre, background and post callbacks; a downloaded
     * result is also saved so a later run without connection can reuse it.
     */
    private class DownloadReasonsNotApplicable extends TaskRunner<String,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResult;
            ServiceHandler sh = new ServiceHandler(CreateIncidenceActivity.this);
            boolean connection = sh.internetConnection();
            String urlString = params[0];
            // No connection or a null download falls through to the saved copy, which may itself
            // be null.
            if (connection) { //if there is an internet connection, try to get the info from the server
                jsonResult = sh.downloadUrl(urlString);
                if (jsonResult != null) {
                    sh.saveJson(CreateIncidenceActivity.this, urlString, jsonResult, "");
                    return jsonResult;
                }
            }
            //in any other case, the local JSON is loaded
            jsonResult = sh.loadJson(CreateIncidenceActivity.this, urlString, "");
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            String jsonResult = null;
            ServiceHandler sh = new ServiceHandler(CreateIncidenceActivity.this);
            // When ServiceHandler.localDataAge finds an age in the text, removeDate strips it
            // before parsing; a null result stays null and goes to the parser as is.
            if (result != null) {
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null) jsonResult = sh.removeDate(result);
                else jsonResult = result;
            }
            JsonHandler jh = new JsonHandler(CreateIncidenceActivity.this);
            reasonsList = jh.extractReasonsNotApplicable(jsonResult);
            // Only a non-null list reaches the spinner; otherwise the reason spinner has no data,
            // which addIncidence turns into "-".
            if (reasonsList != null) {
                // Sorted case-sensitively before "-" is inserted, so the placeholder sits at index
                // 0 whatever the sort puts first.
                Collections.sort(reasonsList, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareTo(s2);
                    }
                });
                reasonsList.add(0,"-");
                fillReasons();
            }
        }

    }

    /**
     * Same flow as getReasonsNotApplicable, for rooms; estanciasList and its spinner are filled
     * when the task ends.
     */
    private void getEstancias() {
        DownloadEstancias dl = new DownloadEstancias();
        dl.executeUI("tmDependencias");
    }

    /**
     * Same download-or-saved-copy logic as DownloadReasonsNotApplicable, ending in fillEstancias.
     */
    private class DownloadEstancias extends TaskRunner<String,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResult;
            ServiceHandler sh = new ServiceHandler(CreateIncidenceActivity.this);
            boolean connection = sh.internetConnection();
            String urlString = params[0];
            if (connection) { //if there is an internet connection, try to get the info from the server
                jsonResult = sh.downloadUrl(urlString);
                if (jsonResult != null) {
                    sh.saveJson(CreateIncidenceActivity.this, urlString, jsonResult, "");
                    return jsonResult;
                }
            }
            //in any other case, the local JSON is loaded
            jsonResult = sh.loadJson(CreateIncidenceActivity.this, urlString, "");
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            String jsonResult = null;
            ServiceHandler sh = new ServiceHandler(CreateIncidenceActivity.this);
            if (result != null) {
                String localDataAge = sh.localDataAge(result);
                if (localDataAge != null) jsonResult = sh.removeDate(result);
                else jsonResult = result;
            }
            JsonHandler jh = new JsonHandler(CreateIncidenceActivity.this);
            estanciasList = jh.extractEstancias(jsonResult);
            // A null list leaves the room spinner without data, which addIncidence handles
            // explicitly.
            if (estanciasList != null) {
                Collections.sort(estanciasList, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareTo(s2);
                    }
                });
                estanciasList.add(0,"-");
                fillEstancias();
            }
        }

    }

    /**
     * Reads every input, builds a provisional Incidence only for checkIncidenceValues, and only
     * after it passes assigns the record id and version and returns the final Incidence as the
     * "newIncidence" extra with RESULT_OK. A missing incidenceId extra becomes 0.
     */
    private void addIncidence() {
        Long incidenceId = this.getIntent().getLongExtra("incidenceId",0);
        // Chapter and subchapter names are mapped back to the subchapter id stored in the map.
        String subchapterIndex = findSubchapterIndex(spinnerChapter.getSelectedItem().toString(), spinnerSubchapter.getSelectedItem().toString());
        String details = incidenceDescription.getText().toString();
        // With no rooms read (none downloaded or stored) nothing is selected: a new incidence
        // takes the "-" placeholder and an edited one keeps its room.
        String estancia = spinnerEstancia.getSelectedItem() != null ? spinnerEstancia.getSelectedItem().toString()
                : brandNewIncidence ? "-" : incidenceToEdit.getEstancia();
        // Labels are compared, not positions: NO on the applicable spinner means not applicable,
        // and anything but NO on the material and finished spinners means yes.
        boolean notApplicable = spinnerApplicable.getSelectedItem().toString().equalsIgnoreCase("NO");
        String reasonNotApplicable, detailNotApplicable;
        if (notApplicable) {
            // With no reasons read nothing is selected, and "-" makes the check ask for one.
            reasonNotApplicable = spinnerReasonNotApplicable.getSelectedItem() != null
                    ? spinnerReasonNotApplicable.getSelectedItem().toString() : "-";
            detailNotApplicable = notApplicableDetails.getText().toString();
        }
        else {
            // An applicable incidence sends empty reason and detail, so text typed while NO was
            // selected is dropped.
            reasonNotApplicable = "";
            detailNotApplicable = "";
        }
        boolean materialRequest = !spinnerMaterial.getSelectedItem().toString().equalsIgnoreCase("NO");
        // A material request is stamped now with the current user's name; otherwise the
        // Date(0,0,1) placeholder and an empty user are sent.
        Date dateMaterialRequest = materialRequest?new Date():new Date(0,0,1);
        LoginHandler lh = new LoginHandler(CreateIncidenceActivity.this);
        String userName = lh.getUserName();
        String userMaterialRequest = materialRequest?userName:"";
        long listNumber = getIntent().getLongExtra("listNumber",0);
        boolean finished = !spinnerFinished.getSelectedItem().toString().equalsIgnoreCase("NO");
        String finishedDetailsText;
        if (finished) finishedDetailsText = finishedDetails.getText().toString();
        else {
            finishedDetailsText = "";
            finishedDate = new Date(0,0,1);
        }
        // The provisional copy uses rec id and version 0, which none of the checks read.
        String provDetailId = brandNewIncidence?"0":incidenceToEdit.getDetailId();
        String provType = brandNewIncidence?"":incidenceToEdit.getType();
        Incidence provisionalIncidence = new Incidence(new ArrayList<Long>(), incidenceId, provDetailId, provType,
                                        subchapterIndex, startDate, details, 1, notApplicable, reasonNotApplicable,
                                        detailNotApplicable, finishedDate, materialRequest, dateMaterialRequest,
                                        userMaterialRequest, listNumber, finishedDetailsText,0,0,0,"");
        String errorMessage = checkIncidenceValues(provisionalIncidence);
        if (errorMessage != null) {
            showErrorMessage(errorMessage);
            return;
        }
        //otherwise assign rec_id and rec_version to the incidence
        long recId, recVersion;
        String detailId, type;
        if (brandNewIncidence) {
            // A new internal rec id is requested from SharedPreferencesHandler only for new
            // incidences that passed validation; edits keep their ids, detail id and type.
            recId = new SharedPreferencesHandler(this).newInternalRecIdNumber();
            recVersion = 0;
            detailId = "0";
            type = "";
        }
        else {
            recId = incidenceToEdit.getRecId();
            recVersion = incidenceToEdit.getRecVersion();
            detailId = incidenceToEdit.getDetailId();
            type = incidenceToEdit.getType();
        }
        Incidence incidence = new Incidence(new ArrayList<Long>(), incidenceId, detailId, type,
                                        subchapterIndex, startDate, details, 1, notApplicable, reasonNotApplicable,
                                        detailNotApplicable, finishedDate, materialRequest, dateMaterialRequest,
                                        userMaterialRequest, listNumber, finishedDetailsText,recVersion,recId,0,"");
        // Photo and delete lists start empty, and the room is set after construction.
        incidence.setLocalPhotos(new ArrayList<String>());
        incidence.setDocumentsToDelete(new ArrayList<String>());
        incidence.setEstancia(estancia);
        Intent intent=new Intent();
        intent.putExtra("newIncidence", incidence);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the message of the first failing rule, or null. Order: executed date before report
     * date (skipped for a null executed date), report date in the future, executed date in the
     * future, subchapter id "9999", not applicable with the "-" reason. Example: report date today
     * and executed date yesterday fails the first rule.
     */
    private String checkIncidenceValues(Incidence incidence) {
        Date executionDate = incidence.getDateFinished();
        Date reportDate = incidence.getDate();
        if (!DateUtils.isNullDate(executionDate) && executionDate.before(reportDate)) {
            return "La fecha de ejecuci\u00f3n no puede ser anterior a la fecha de la incidencia";
        }
        if (reportDate.after(new Date())) {
            return "La fecha de la incidencia no puede ser posterior a la fecha actual";
        }
        if (executionDate.after(new Date())) {
            return "La fecha de ejecuci\u00f3n no puede ser posterior a la fecha actual";
        }
        if (incidence.getSubchapter().equalsIgnoreCase("9999")) {
            return "Por favor, seleccione cap\u00edtulo y subcap\u00edtulo";
        }
        if (incidence.isNotApplicable() && incidence.getReasonNotApplicable().equalsIgnoreCase("-")) {
            return "Por favor, especifique un motivo por el que la incidencia no es aplicable";
        }
        return null;
    }

    private void showErrorMessage(String txt) {
        Toast toast = Toast.makeText(CreateIncidenceActivity.this, txt, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Linear scan for the entry whose chapter and subchapter names both match ignoring case; the
     * first match in map iteration order wins, and no match returns an empty string.
     */
    private String findSubchapterIndex(String chapter, String subChapter) {
        for (Map.Entry<String, Subchapter> entry : chaptersList.entrySet()) {
            String ch = entry.getValue().getChapter();
            String sch = entry.getValue().getSubchapter();
            if (ch.equalsIgnoreCase(chapter) && sch.equalsIgnoreCase(subChapter))
                return entry.getValue().getSubchapterId();
        }
        return "";
    }

}
