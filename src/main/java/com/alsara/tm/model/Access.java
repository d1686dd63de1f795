/*
 * Value object for one access record, built in one go by its constructor and read through getters,
 * with no setters. The Date objects are stored and returned as the same references, so changing
 * one from outside changes the access. Being Serializable, it can be carried as an Intent or
 * Bundle extra.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An access to a home. recId 0 marks a new access; an open end is the null date.
 */
public class Access implements Serializable {

    private Date startDate;
    private Date endDate;
    private String accessType;
    private String accessDetails;
    private String phone;
    private String responsible;
    private String operadorDesde;
    private int recVersion;
    private long recId;

    public Access(Date startDate, Date endDate, String accessType, String accessDetails, String phone,
                  String responsible, String operadorDesde, int recVersion, long recId) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.accessType = accessType;
        this.accessDetails = accessDetails;
        this.phone = phone;
        this.responsible = responsible;
        this.operadorDesde = operadorDesde;
        this.recVersion = recVersion;
        this.recId = recId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getAccessType() {
        return accessType;
    }

    public String getAccessDetails() {
        return accessDetails;
    }

    public String getPhone() {
        return phone;
    }

    public String getResponsible() {
        return responsible;
    }

    public String getOperadorDesde() {
        return operadorDesde;
    }

    public int getRecVersion() {
        return recVersion;
    }

    public long getRecId() {
        return recId;
    }
}
