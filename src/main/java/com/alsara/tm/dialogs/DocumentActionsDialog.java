/*
 * Activity shown as an action menu for one document. It reads the document's position, name,
 * description and the caller's edit and photo flags from the starting Intent, shows the text and
 * hides the buttons that do not apply. Show, draw, delete and share finish with RESULT_OK,
 * "ACTION" and the same "INDEX" it was given, so the caller can tell which document to act on.
 * Cancel finishes with RESULT_CANCELED and no extras.
 */
package com.alsara.tm.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsara.tm.R;

public class DocumentActionsDialog extends Activity {

    /**
     * These codes are sent back under "ACTION", and the caller must map them the same way.
     */
    private static final int ACTION_SHOW = 0;
    private static final int ACTION_DRAW = 1;
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_SHARE = 3;

    private TextView name, description;
    private Button showButton, drawButton, deleteButton, shareButton, cancelButton;
    /**
     * The document's position in the caller's list, read in fillData and echoed back unchanged as
     * "INDEX".
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_document_actions);
        name= (TextView) findViewById(R.id.document_name);
        description= (TextView) findViewById(R.id.document_description);
        showButton= (Button) findViewById(R.id.show_button);
        drawButton= (Button) findViewById(R.id.draw_button);
        deleteButton= (Button) findViewById(R.id.delete_button);
        shareButton= (Button) findViewById(R.id.share_button);
        cancelButton= (Button) findViewById(R.id.cancel_button);

        fillData();

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnAction(ACTION_SHOW);
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnAction(ACTION_DRAW);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnAction(ACTION_DELETE);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnAction(ACTION_SHARE);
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

    private void fillData(){
        Intent input=getIntent();
        // A missing "index" extra falls back to 0, so the result would name the first document.
        // Missing flags default to false, which hides both draw and delete.
        index=input.getIntExtra("index",0);
        boolean canEdit=input.getBooleanExtra("canEdit",false);
        boolean photo=input.getBooleanExtra("photo",false);

        // The layout text is the default title. New photos have no name and keep it.
        String nameTxt=input.getStringExtra("name");
        if (nameTxt!=null && !nameTxt.isEmpty()) name.setText(nameTxt);

        String descriptionTxt=input.getStringExtra("description");
        // An empty or absent description removes the view entirely (GONE) instead of leaving a
        // blank line in the layout.
        if (descriptionTxt!=null && !descriptionTxt.isEmpty()){
            description.setText(descriptionTxt);
        }else{
            description.setVisibility(View.GONE);
        }

        // Only photos can be drawn on, and nothing can be drawn or deleted without edit rights.
        drawButton.setVisibility((canEdit && photo) ? View.VISIBLE : View.GONE);
        // For example, canEdit true with photo false shows delete but hides draw, and canEdit
        // false hides both whatever photo is.
        deleteButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
    }

    private void returnAction(int action){
        Intent output = new Intent();
        output.putExtra("ACTION", action);
        output.putExtra("INDEX", index);
        setResult(RESULT_OK, output);
        finish();
    }

}
