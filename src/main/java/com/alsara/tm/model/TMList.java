/*
 * Holds one list entry as a Serializable record: its date, number, type string, numberOneList
 * count and the ids of the incidence and item it points to. Values are set through the constructor
 * or the setters and read back unchanged.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * TM list class.
 */
public class TMList implements Serializable {

    private Date listDate;
    private long listNumber;
    private String listType;
    private int numberOneList;
    private long incidenceId;
    private long itemId;


    /**
     * All fields are set as given. Only listDate and listType can be null, because the numeric
     * fields are primitives and cannot be.
     */
    public TMList(Date listDate, long listNumber, String listType, int numberOneList, long incidenceId, long itemId) {

        this.listDate = listDate;
        this.listNumber = listNumber;
        this.listType = listType;
        this.numberOneList = numberOneList;
        this.incidenceId = incidenceId;
        this.itemId = itemId;

    }


    public Date getListDate() {
        return listDate;
    }

    public void setListDate(Date listDate) {
        this.listDate = listDate;
    }

    public long getListNumber() {
        return listNumber;
    }

    public void setListNumber(long listNumber) {
        this.listNumber = listNumber;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public int getNumberOneList() {
        return numberOneList;
    }

    public void setNumberOneList(int numberOneList) {
        this.numberOneList = numberOneList;
    }

    public long getIncidenceId() {
        return incidenceId;
    }

    public void setIncidenceId(long incidenceId) {
        this.incidenceId = incidenceId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
}
