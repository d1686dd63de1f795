/*
 * Asks for a photo description and returns it with a DRAW flag that records which button was used.
 * OK and Draw both finish with RESULT_OK and the same DESCRIPTION extra; they differ only in DRAW
 * being false or true. Cancel finishes with RESULT_CANCELED and no extras.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alsara.tm.R;

public class NewPhotoDialog extends Activity {

    private Button okButton, drawButton, cancelButton;
    private EditText description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_photo);

        okButton= (Button) findViewById(R.id.ok_button);
        drawButton= (Button) findViewById(R.id.draw_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);
        description= (EditText) findViewById(R.id.description);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                Intent output = new Intent();
                // Empty input is returned as an empty string rather than left out, so every
                // RESULT_OK carries a DESCRIPTION extra.
                output.putExtra("DESCRIPTION", description.getText().toString());
                output.putExtra("DRAW",false);
                setResult(RESULT_OK, output);
                finish();
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                Intent output = new Intent();
                output.putExtra("DESCRIPTION", description.getText().toString());
                // DRAW=true is the only thing that separates this result from the OK button's
                // result.
                output.putExtra("DRAW",true);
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
    }

    /**
     * Closes the soft keyboard of the focused view, if there is one, before the activity finishes.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
