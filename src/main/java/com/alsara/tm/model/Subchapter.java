/*
 * Holds one subchapter record: the ids and texts of a chapter and its subchapter, plus a date. It
 * is Serializable, so it can be passed between components as a whole. The constructor and setters
 * store values as given, with no validation, so any field may be null.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.Date;

public class Subchapter implements Serializable {

    private String chapterId;
    private String subchapterId;
    private String chapter;
    private String subchapter;
    /**
     * Stored by reference: getDate returns this same mutable Date object, so a caller that changes
     * it also changes this record.
     */
    private Date date;

    public Subchapter(String chapterId, String subchapterId, String chapter, String subchapter, Date date) {

        this.chapterId = chapterId;
        this.subchapterId = subchapterId;
        this.chapter = chapter;
        this.subchapter = subchapter;
        this.date = date;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getSubchapterId() {
        return subchapterId;
    }

    public void setSubchapterId(String subchapterId) {
        this.subchapterId = subchapterId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getSubchapter() {
        return subchapter;
    }

    public void setSubchapter(String subchapter) {
        this.subchapter = subchapter;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
