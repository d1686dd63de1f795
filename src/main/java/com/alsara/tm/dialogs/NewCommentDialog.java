/*
 * Collects comment text in create or edit mode and returns it to the caller. fillData reads the
 * launching intent first. With the edit flag set, it switches the title and preloads the existing
 * text, and the OK handler also returns the index it was given. Cancel returns RESULT_CANCELED
 * with no extras.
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
import android.widget.TextView;

import com.alsara.tm.R;

public class NewCommentDialog extends Activity {

    private TextView title;
    private EditText comment;
    private Button okButton,cancelButton;
    /**
     * Set by fillData from the edit extra. The OK handler reads it later to decide whether INDEX
     * is added to the result.
     */
    private boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_comment);
        title= (TextView) findViewById(R.id.view_title);
        okButton= (Button) findViewById(R.id.ok_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);
        comment= (EditText) findViewById(R.id.description);

        fillData();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                Intent output = new Intent();
                output.putExtra("COMMENT", comment.getText().toString());
                if (editing){
                    Intent input=getIntent();
                    // The index arrives as the lowercase extra and goes back as uppercase INDEX.
                    // It is -1 when the caller supplied none.
                    int index=input.getIntExtra("index",-1);
                    output.putExtra("INDEX",index);
                }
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

    private void fillData(){
        Intent input=getIntent();
        editing=input.getBooleanExtra("edit",false);
        if (editing){
            title.setText(getResources().getText(R.string.title_edit_comments_dialog));
            String txt=input.getStringExtra("text");
            // Moves the cursor after the preloaded text so that typing appends. For a 12-character
            // comment, the selection goes to position 12.
            comment.setText(txt);
            if (!txt.isEmpty())comment.setSelection(comment.length());
        }
    }

    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
