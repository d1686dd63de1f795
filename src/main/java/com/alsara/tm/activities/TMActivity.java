package com.alsara.tm.activities;

import com.alsara.tm.handlers.UploadHandler;

/**
 * Base for activities receiving UploadHandler.AsyncResponse callbacks; each callback does nothing
 * unless a subclass overrides it.
 */
public abstract class TMActivity extends BaseActivity implements UploadHandler.AsyncResponse {

    public void accessUploadedOk() {

    }

    public void incidenceUploadOk(String incidenceIds) {

    }

    public void listUploadOk(String listId) {

    }

}
