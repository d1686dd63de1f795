/*
 * Lets the user pick one of three options for an incidence and returns the choice to the calling
 * activity as two boolean extras. OK sends the DOCUMENTS and FINISHED flags with RESULT_OK. Cancel
 * returns RESULT_CANCELED with no extras.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alsara.tm.R;

public class EditIncidenceDialog extends Activity {

    private Button okButton,cancelButton;

    private RadioGroup radioGroup;
    private RadioButton documentsRadioButton, modifyRadioButton, finishedRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_incidence);

        okButton= (Button) findViewById(R.id.ok_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);

        documentsRadioButton= (RadioButton) findViewById(R.id.radioButtonDocuments);
        modifyRadioButton= (RadioButton) findViewById(R.id.radioButtonModify);
        finishedRadioButton= (RadioButton) findViewById(R.id.radioButtonFinished);

        radioGroup= (RadioGroup) findViewById(R.id.radioGroup);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before finish(), while the focused view and its window
                // token still exist.
                hideKeyboard();
                Intent output = new Intent();
                // The third button has no extra of its own: when neither Documents nor Finished is
                // checked, both extras are false.
                output.putExtra("DOCUMENTS", documentsRadioButton.isChecked());
                output.putExtra("FINISHED", finishedRadioButton.isChecked());
                setResult(RESULT_OK, output);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                Intent output = new Intent();
                setResult(RESULT_CANCELED, output);
                finish();
            }
        });

        // Documents is the initial choice, so pressing OK without a tap returns DOCUMENTS=true and
        // FINISHED=false.
        documentsRadioButton.setChecked(true);
        modifyRadioButton.setChecked(false);
        finishedRadioButton.setChecked(false);

    }

    /**
     * Hides the soft keyboard of whichever view holds focus. Does nothing when no view is focused.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
