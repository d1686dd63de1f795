/*
 * Activity shown as a colour chooser. Four buttons each finish it with RESULT_OK and an int extra
 * "COLOR" naming the choice, and a cancel button finishes it with RESULT_CANCELED. The caller
 * starts it for result and reads the extra in its result handler.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alsara.tm.R;

public class ChooseColorDialog extends Activity {

    /**
     * These are the values sent back under "COLOR": red 0, green 1, yellow 2 and blue 3, and a
     * caller reading the result must use the same numbers.
     */
    private static final int COLOR_RED = 0;
    private static final int COLOR_GREEN = 1;
    private static final int COLOR_YELLOW = 2;
    private static final int COLOR_BLUE = 3;

    private Button redButton, greenButton, yellowButton, blueButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_color);

        redButton= (Button) findViewById(R.id.red_button);
        greenButton= (Button) findViewById(R.id.green_button);
        yellowButton= (Button) findViewById(R.id.yellow_button);
        blueButton= (Button) findViewById(R.id.blue_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);

        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnColor(COLOR_RED);
            }
        });

        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnColor(COLOR_GREEN);
            }
        });

        yellowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnColor(COLOR_YELLOW);
            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnColor(COLOR_BLUE);
            }
        });

        // Cancel still sets an empty Intent as data, so the caller gets a non-null data Intent
        // that has no COLOR extra.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent output = new Intent();
                setResult(RESULT_CANCELED, output);
                finish();
            }
        });
    }

    /**
     * Shared by the four colour buttons; the result is set before finish so that it reaches the
     * caller.
     */
    private void returnColor(int color){
        Intent output = new Intent();
        output.putExtra("COLOR", color);
        setResult(RESULT_OK, output);
        finish();
    }

}
