/*
 * Mutable model for one checklist question answered in a room. It holds the question texts, the
 * answer code, server file ids, local photos with one uploaded flag per photo, the log text with
 * pending additions, and a count of previous incidences. ChecklistRVHeader and ChecklistRVItem
 * read the answer and incidence count to draw rows and totals.
 */
package com.alsara.tm.model;

import java.util.ArrayList;

public class ChecklistItem {

    /**
     * Answer codes held in answer; EMPTY means unanswered, which ChecklistRVHeader leaves out of
     * its selection count.
     */
    public static final int CHECKLIST_EMPTY = 0;
    public static final int CHECKLIST_KO = 1;
    public static final int CHECKLIST_OK = 2;
    public static final int CHECKLIST_NA = 3;

    private String question;
    private String description;
    private String chapter;
    private String subChapter;
    private int answer;
    private String roomId;
    private ArrayList<Long> filesId;
    /**
     * localPhotos and localPhotosUploaded are parallel lists: the flag at index i belongs to the
     * photo at index i.
     */
    private ArrayList<String> localPhotos;
    private ArrayList<Boolean> localPhotosUploaded;
    private boolean detailModified;
    private long questionRecId;
    private String log;
    private String addToLog;
    private ArrayList<String> documentsToDelete;
    private int previousIncidences;

    /**
     * Only the question data, answer, room, log and file ids come from the caller. The photo lists
     * start empty, addToLog starts empty rather than null, documentsToDelete starts null and the
     * incidence count starts at zero.
     */
    public ChecklistItem(ArrayList<Long> filesId, long questionRecId, String question, String description,
                         String chapter, String subChapter,
                         String lg,
                         int answer, String roomId) {
        this.filesId = filesId;
        this.localPhotos=new ArrayList<>();
        this.localPhotosUploaded=new ArrayList<>();
        this.questionRecId = questionRecId;
        this.question = question;
        this.description = description;
        this.chapter = chapter;
        this.subChapter = subChapter;
        this.log = lg;
        this.answer = answer;
        this.roomId = roomId;

        this.detailModified = false;
        this.addToLog = "";
        this.documentsToDelete=null;
        previousIncidences = 0;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getAddToLog() {
        return addToLog;
    }

    public void setAddToLog(String addToLog) {
        this.addToLog = addToLog;
    }

    public ArrayList<Long> getFilesId() {
        return filesId;
    }

    public ArrayList<String> getLocalPhotos() {
        return localPhotos;
    }

    public void setLocalPhotos(ArrayList<String> localPhotos) {
        this.localPhotos = localPhotos;
    }

    /**
     * Creates the flag list if it was set to null, then pads it with true until it matches the
     * photo count, so a photo with no stored flag counts as uploaded; for 3 photos and 1 flag, two
     * true entries are added and a list of 3 comes back.
     */
    public ArrayList<Boolean> getLocalPhotosUploaded() {
        if (localPhotosUploaded==null) localPhotosUploaded = new ArrayList<>();
        while(localPhotosUploaded.size()<localPhotos.size()) {
            localPhotosUploaded.add(true);
        }
        return localPhotosUploaded;
    }

    public void setLocalPhotosUploaded(ArrayList<Boolean> localPhotosUploaded) {
        this.localPhotosUploaded = localPhotosUploaded;
    }

    public void setFilesId(ArrayList<Long> filesId) {
        this.filesId = filesId;
    }

    public long getQuestionRecId() {
        return questionRecId;
    }

    public void setQuestionRecId(long questionRecId) {
        this.questionRecId = questionRecId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getSubChapter() {
        return subChapter;
    }

    public void setSubChapter(String subChapter) {
        this.subChapter = subChapter;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isDetailModified() {
        return detailModified;
    }

    public void setDetailModified(boolean detailModified) {
        this.detailModified = detailModified;
    }

    /**
     * Stays null until set, so readers must check for null before iterating.
     */
    public ArrayList<String> getDocumentsToDelete() {
        return documentsToDelete;
    }

    public void setDocumentsToDelete(ArrayList<String> documentsToDelete) {
        this.documentsToDelete = documentsToDelete;
    }

    /**
     * A value above zero makes the header count this item as an incidence, and any nonzero value
     * shows the row's incidence marker.
     */
    public int getPreviousIncidences() {
        return previousIncidences;
    }

    public void setPreviousIncidences(int previousIncidences) {
        this.previousIncidences = previousIncidences;
    }
}
