/*
 * Mutable model for one cleaning question: its text, answer code, server file ids, local photos,
 * log with pending additions, product and record ids with a record version, a files string and
 * several SCL fields. The constructor stores every argument as given and sets the remaining local
 * state. The getters and setters read and replace single fields with no checks or derived values.
 */
package com.alsara.tm.model;

import java.util.ArrayList;

public class CleaningItem {

    /**
     * Answer codes with the same values as ChecklistItem's, so the two models share one answer
     * scale.
     */
    public static final int CHECKLIST_EMPTY = 0;
    public static final int CHECKLIST_KO = 1;
    public static final int CHECKLIST_OK = 2;
    public static final int CHECKLIST_NA = 3;

    private String question;
    private int answer;
    private ArrayList<Long> filesId;
    private ArrayList<String> localPhotos;
    private boolean detailModified;
    private String log;
    private String addToLog;
    private long productId;
    private long recId;
    private long recVersion;
    private ArrayList<String> documentsToDelete;
    private String idFicheros5;
    private int SCLAuditadoRespuestaEnum;
    private int SCLRecepcionadoIndividualEnum;
    private int SCLTieneIncidenciasEnum;
    private String SCLEstado;
    private String SCLAuditadoRespuestaNotas;

    /**
     * Unlike ChecklistItem, the local photo list is taken from the caller and stored as given, and
     * no per-photo upload flag list exists.
     */
    public CleaningItem(ArrayList<Long> filesId, ArrayList<String> localPhotos, String question,
                        String lg, int answer, long productId, long recId, long recVersion,
                        String idFicheros5, int SCLAuditadoRespuestaEnum,
                        int SCLRecepcionadoIndividualEnum, int SCLTieneIncidenciasEnum,
                        String SCLEstado, String SCLAuditadoRespuestaNotas
    ) {
        this.filesId = filesId;
        this.localPhotos = localPhotos;
        this.question = question;
        this.log = lg;
        this.answer = answer;
        // These start values do not come from the caller, so a new item always looks unmodified,
        // with nothing to add to the log and nothing to delete.
        this.detailModified = false;
        this.addToLog = "";
        this.productId = productId;
        this.recId = recId;
        this.recVersion = recVersion;
        this.documentsToDelete=null;
        this.idFicheros5 = idFicheros5;

        // The SCL values are stored unchanged; the class attaches no meaning or range to the int
        // codes.
        this.SCLAuditadoRespuestaEnum = SCLAuditadoRespuestaEnum;
        this.SCLRecepcionadoIndividualEnum = SCLRecepcionadoIndividualEnum;
        this.SCLTieneIncidenciasEnum = SCLTieneIncidenciasEnum;
        this.SCLEstado = SCLEstado;
        this.SCLAuditadoRespuestaNotas = SCLAuditadoRespuestaNotas;
    }

    public ArrayList<Long> getFilesId() {
        return filesId;
    }

    public void setFilesId(ArrayList<Long> filesId) {
        this.filesId = filesId;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this item.
     */
    public ArrayList<String> getLocalPhotos() {
        return localPhotos;
    }

    public void setLocalPhotos(ArrayList<String> localPhotos) {
        this.localPhotos = localPhotos;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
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

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public boolean isDetailModified() {
        return detailModified;
    }

    public void setDetailModified(boolean detailModified) {
        this.detailModified = detailModified;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getRecId() {
        return recId;
    }

    public void setRecId(long recId) {
        this.recId = recId;
    }

    public long getRecVersion() {
        return recVersion;
    }

    public void setRecVersion(long recVersion) {
        this.recVersion = recVersion;
    }

    /**
     * Null until a caller sets it, so readers must check before iterating.
     */
    public ArrayList<String> getDocumentsToDelete() {
        return documentsToDelete;
    }

    public void setDocumentsToDelete(ArrayList<String> documentsToDelete) {
        this.documentsToDelete = documentsToDelete;
    }

    /**
     * Kept as a string, separate from the numeric filesId list.
     */
    public String getIdFicheros5() {
        return idFicheros5;
    }

    public void setIdFicheros5(String idFicheros5) {
        this.idFicheros5 = idFicheros5;
    }

    /**
     * The SCL getters and setters from here on, like the rest, give direct field access with no
     * validation.
     */
    public int getSCLAuditadoRespuestaEnum() {
        return SCLAuditadoRespuestaEnum;
    }

    public void setSCLAuditadoRespuestaEnum(int SCLAuditadoRespuestaEnum) {
        this.SCLAuditadoRespuestaEnum = SCLAuditadoRespuestaEnum;
    }

    public int getSCLRecepcionadoIndividualEnum() {
        return SCLRecepcionadoIndividualEnum;
    }

    public void setSCLRecepcionadoIndividualEnum(int SCLRecepcionadoIndividualEnum) {
        this.SCLRecepcionadoIndividualEnum = SCLRecepcionadoIndividualEnum;
    }

    public int getSCLTieneIncidenciasEnum() {
        return SCLTieneIncidenciasEnum;
    }

    public void setSCLTieneIncidenciasEnum(int SCLTieneIncidenciasEnum) {
        this.SCLTieneIncidenciasEnum = SCLTieneIncidenciasEnum;
    }

    public String getSCLEstado() {
        return SCLEstado;
    }

    public void setSCLEstado(String SCLEstado) {
        this.SCLEstado = SCLEstado;
    }

    public String getSCLAuditadoRespuestaNotas() {
        return SCLAuditadoRespuestaNotas;
    }

    public void setSCLAuditadoRespuestaNotas(String SCLAuditadoRespuestaNotas) {
        this.SCLAuditadoRespuestaNotas = SCLAuditadoRespuestaNotas;
    }
}
