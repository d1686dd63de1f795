/*
 * Value holder that pairs a product id string with a numeric id, a per-room flag and a spinner
 * item text. The constructor fills all four fields, and the getters and setters read and replace
 * them with no checks, so a null string passes straight through.
 */
package com.alsara.tm.model;

public class CheckListStatus {
    private String productId;
    private long id;
    private boolean showPerRooms;
    private String spinnerItemText;

    public CheckListStatus(String productId, long id, boolean showPerRooms, String spinnerItemText) {
        this.productId = productId;
        this.id = id;
        this.showPerRooms = showPerRooms;
        this.spinnerItemText = spinnerItemText;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isShowPerRooms() {
        return showPerRooms;
    }

    public void setShowPerRooms(boolean showPerRooms) {
        this.showPerRooms = showPerRooms;
    }

    public String getSpinnerItemText() {
        return spinnerItemText;
    }

    public void setSpinnerItemText(String spinnerItemText) {
        this.spinnerItemText = spinnerItemText;
    }
}
