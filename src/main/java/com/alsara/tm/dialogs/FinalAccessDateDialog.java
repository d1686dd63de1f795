/*
 * Two-button activity that answers its caller and closes at once. It reads nothing from the
 * starting Intent and has no cancel button, so leaving it any other way, such as with Back, gives
 * the platform's default RESULT_CANCELED without data.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alsara.tm.R;

/**
 * Asks what to do with the end date of an access. Returns RESULT_OK with the int "ACTION":
 * 0 change the end date, 1 remove it.
 */
public class FinalAccessDateDialog extends Activity {

    private Button changeButton, deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_final_access_date);

        changeButton= (Button) findViewById(R.id.change_button);
        deleteButton= (Button) findViewById(R.id.delete_button);

        // Each button builds its own result Intent and calls finish straight after setResult, so
        // one tap ends the dialog.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent output = new Intent();
                output.putExtra("ACTION", 0);
                setResult(RESULT_OK, output);
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent output = new Intent();
                output.putExtra("ACTION", 1);
                setResult(RESULT_OK, output);
                finish();
            }
        });
    }
}
