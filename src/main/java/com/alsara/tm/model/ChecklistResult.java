/*
 * Holds a result as a JSON string with a flag marking whether it is uploading; the constructor
 * sets both and the setters replace them without checks.
 */
package com.alsara.tm.model;

public class ChecklistResult {

    private String resultJson;
    private boolean isUploading;

    public ChecklistResult(String resultJson, boolean isUploading) {
        this.resultJson = resultJson;
        this.isUploading = isUploading;
    }

    public String getResultJson() {
        return resultJson;
    }

    public void setResultJson(String resultJson) {
        this.resultJson = resultJson;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean uploading) {
        isUploading = uploading;
    }
}
