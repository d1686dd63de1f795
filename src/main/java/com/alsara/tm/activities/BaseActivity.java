/*
 * Provides a shared progress dialog for activities that subclass it, with a counter so overlapping
 * tasks can share one dialog. The first showProgressDialog call creates and shows the dialog, and
 * later calls only raise the counter. Each dismissProgressDialog lowers it, and only the last
 * outstanding one closes the dialog, so every show needs a matching dismiss.
 */
package com.alsara.tm.activities;

import android.app.Dialog;
import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public static boolean isUpdating = false;
    private ProgressDialog progressDialog;
    /**
     * Number of show calls not yet matched by a dismiss; 0 means no dialog is wanted.
     */
    public int countProgress = 0;
    public Dialog versionDialog;
    /**
     * Set once in onDestroy so later show or dismiss calls leave the dialog alone.
     */
    public boolean finishedActivity;

    @Override
    protected void onDestroy() {
        this.finishedActivity = true;
        super.onDestroy();
    }

    public void showProgressDialog(String message) {
                if (countProgress == 0) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        if (!isFinishing() && !finishedActivity) {
                            progressDialog.show();
                        }
                    }
                }
            countProgress++;
    }



    public void dismissProgressDialog() {
        if (countProgress <= 1) {
            if (progressDialog != null && progressDialog.isShowing()) {
                    if (!isFinishing() && !finishedActivity) {
                        progressDialog.dismiss();
                    }
            }
        }
        countProgress--;
    }



}
