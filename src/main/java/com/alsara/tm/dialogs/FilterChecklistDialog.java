/*
 * Lets the user choose one of four checklist filters, numbered 0 to 3, and returns the number to
 * the caller. The incoming FILTER_TYPE extra preselects a button. OK maps the checked button back
 * to the same number in a FILTER_TYPE result extra. Cancel returns RESULT_CANCELED without it.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alsara.tm.R;

public class FilterChecklistDialog extends Activity {

    private Button okButton,cancelButton;

    private RadioGroup radioGroup;
    private RadioButton showAllRadioButton, showWrongRadioButton, showEmptyRadioButton, showIncidencesRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_filter_checklist);

        okButton= (Button) findViewById(R.id.ok_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);

        showAllRadioButton= (RadioButton) findViewById(R.id.radioButtonShowAll);
        showWrongRadioButton= (RadioButton) findViewById(R.id.radioButtonShowWrong);
        showEmptyRadioButton= (RadioButton) findViewById(R.id.radioButtonShowEmpty);
        showIncidencesRadioButton= (RadioButton) findViewById(R.id.radioButtonShowIncidences);

        radioGroup= (RadioGroup) findViewById(R.id.radioGroup);

        showInitialValue();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int state=findFilterType();
                Intent output = new Intent();
                output.putExtra("FILTER_TYPE", state);
                setResult(RESULT_OK, output);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent output = new Intent();
                setResult(RESULT_CANCELED, output);
                finish();
            }
        });
    }

    private void showInitialValue(){
        Intent input=getIntent();

        // A missing extra defaults to 0, show all. A value outside 0 to 3 leaves every button
        // unchecked. For example, 5 checks none, and OK then falls through to 0.
        int filterType=input.getIntExtra("FILTER_TYPE",0);

        // Each button is set from its own comparison, so exactly one is checked for any value from
        // 0 to 3.
        showAllRadioButton.setChecked(filterType==0);
        showWrongRadioButton.setChecked(filterType==1);
        showEmptyRadioButton.setChecked(filterType==2);
        showIncidencesRadioButton.setChecked(filterType==3);

    }

    /**
     * Tests the buttons in order 0 to 3 and returns the first checked one. The numbering must
     * match showInitialValue, so that an unchanged selection returns the same filter it received.
     */
    private int findFilterType(){
        if (showAllRadioButton.isChecked())return 0;
        if (showWrongRadioButton.isChecked())return 1;
        if (showEmptyRadioButton.isChecked())return 2;
        if (showIncidencesRadioButton.isChecked())return 3;
        //default value
        return 0;
    }

}
