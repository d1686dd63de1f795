/*
 * Carries the data of one question item across three parallel tracks, Works, Reforms and SAC, each
 * with a comment, a date answer and an extra comment string, and for Reforms and SAC also an int
 * answer code. File ids and local photo names are kept in three pairs of lists: base, Audit and
 * Sac. The class only stores values: every field has a plain getter and setter, and nothing is
 * validated, copied or saved. The constructor fills every field except two, which it fixes itself:
 * detailModified starts false and documentsToDelete starts null.
 */
package com.alsara.tm.model;

import java.util.ArrayList;
import java.util.Date;

public class CustomizingItem {

	/**
	 * Int codes 0, 1 and 2 are offered to callers, but no method in this class reads them. The int
	 * setters accept any value, so keeping an answer code within these codes is up to the caller.
	 */
	public static final int CUSTOMIZING_EMPTY = 0;
	public static final int CUSTOMIZING_KO = 1;
	public static final int CUSTOMIZING_OK = 2;
	
	private boolean reformItem;
	/**
	 * Each list of ids has a matching list of local photo names below it. Nothing here keeps the
	 * sizes or contents of an id list and its photo list related.
	 */
	private ArrayList<Long> filesId;
	private ArrayList<Long> filesIdAudit;
	private ArrayList<Long> filesIdSac;
	private ArrayList<String> localPhotos;
	private ArrayList<String> localPhotosAudit;
	private ArrayList<String> localPhotosSac;
	/**
	 * Record id, version and order are stored exactly as given, and 0 gets no special meaning.
	 */
	private long questionRecId;
	private long questionRecVersion;
	private long questionOrder;
	private String question;
	private String description;
	
	/**
	 * These stored comments are separate from the addComment strings further down. Nothing in the
	 * class merges one into the other.
	 */
	private String commentWorks;
	private String commentReforms;
	private String commentSAC;
	
	/**
	 * A null Date is stored as is, and the class never fills in a default answer.
	 */
	private Date answerWorks;
	private Date answerReforms;
	/**
	 * Only Reforms and SAC have an int code; Works has just its Date answer.
	 */
	private int answerReformsEnum;
	private int answerSacEnum;

	private Date answerSAC;
	
	/**
	 * This flag is changed only through setDetailModified. Other setters do not mark the item as
	 * modified, so callers must set it themselves after editing.
	 */
	private boolean detailModified;
	
	private String dependenciaId;
	private String respuestaId;
	
	private String addCommentWorks;
	private String addCommentReforms;
	private String addCommentSAC;
	
	/**
	 * Left null by the constructor, so getDocumentsToDelete returns null until
	 * setDocumentsToDelete runs. Check for null before iterating.
	 */
	private ArrayList<String> documentsToDelete;

	
	/**
	 * Takes 25 positional values, many of the same type: three ArrayList<Long>, three
	 * ArrayList<String>, several Strings and three Dates. Swapping two of them still compiles.
	 * Note that answerSAC comes after both int codes. Lists are stored by reference, so later
	 * changes to a caller's list show through the getters.
	 */
	public CustomizingItem(boolean reformItem,  
			ArrayList<Long> filesId,
			ArrayList<Long> filesIdAudit,
			ArrayList<Long> filesIdSac,
			ArrayList<String> localPhotos,
			ArrayList<String> localPhotosAudit,
			ArrayList<String> localPhotosSac,
			long questionRecId,
			long questionRecVersion,
			long questionOrder,
			String question,
			String description,
			String commentWorks,
			String commentReforms,
			String commentSAC,
			Date answerWorks,
			Date answerReforms,
			int answerReformsEnum,
			int answerSacEnum,
			Date answerSAC,
			String dependenciaId,
			String respuestaId,
			String addCommentWorks,
			String addCommentReforms,
			String addCommentSAC) {
		this.reformItem = reformItem;
		this.filesId = filesId;
		this.filesIdAudit = filesIdAudit;
		this.filesIdSac = filesIdSac;
		this.localPhotos = localPhotos;
		this.localPhotosAudit = localPhotosAudit;
		this.localPhotosSac = localPhotosSac;
		this.questionRecId = questionRecId;
		this.questionRecVersion = questionRecVersion;
		this.questionOrder = questionOrder;
		this.question = question;
		this.description = description;
		this.commentWorks=commentWorks;
		this.commentReforms=commentReforms;
		this.commentSAC = commentSAC;
		this.answerWorks=answerWorks;
		this.answerReforms=answerReforms;
		this.answerReformsEnum=answerReformsEnum;
		this.answerSacEnum=answerSacEnum;
		this.answerSAC=answerSAC;
		// This is not a parameter, so every new item starts unmodified.
		this.detailModified = false;
		this.dependenciaId = dependenciaId;
		this.respuestaId = respuestaId;
		
		this.addCommentWorks = addCommentWorks;
		this.addCommentReforms = addCommentReforms;
		this.addCommentSAC = addCommentSAC;
		
		this.documentsToDelete = null;
	}
	
	/**
	 * Returns the held list itself rather than a copy, so adding to the result changes this item.
	 */
	public ArrayList<Long> getFilesIdSac() {
		return filesIdSac;
	}

	public void setFilesIdSac(ArrayList<Long> filesIdSac) {
		this.filesIdSac = filesIdSac;
	}

	public ArrayList<String> getLocalPhotosSac() {
		return localPhotosSac;
	}

	public void setLocalPhotosSac(ArrayList<String> localPhotosSac) {
		this.localPhotosSac = localPhotosSac;
	}

	public int getAnswerSacEnum() {
		return answerSacEnum;
	}

	public void setAnswerSacEnum(int answerSacEnum) {
		this.answerSacEnum = answerSacEnum;
	}

	public boolean isReformItem() {
		return reformItem;
	}
	public void setReformItem(boolean reformItem) {
		this.reformItem = reformItem;
	}
	
	public ArrayList<Long> getFilesId() {
		return filesId;
	}
	public void setFilesId(ArrayList<Long> filesId) {
		this.filesId = filesId;
	}
	
	public ArrayList<Long> getFilesIdAudit() {
		return filesIdAudit;
	}
	public void setFilesIdAudit(ArrayList<Long> filesIdAudit) {
		this.filesIdAudit = filesIdAudit;
	}
	
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	public ArrayList<String> getLocalPhotosAudit() {
		return localPhotosAudit;
	}
	public void setLocalPhotosAudit(ArrayList<String> localPhotosAudit) {
		this.localPhotosAudit = localPhotosAudit;
	}
	
	public long getQuestionRecId() {
		return questionRecId;
	}
	public void setQuestionRecId(long questionRecId) {
		this.questionRecId = questionRecId;
	}
	
	public long getQuestionRecVersion() {
		return questionRecVersion;
	}
	public void setQuestionRecVersion(long questionRecVersion) {
		this.questionRecVersion = questionRecVersion;
	}
	
	public long getQuestionOrder() {
		return questionOrder;
	}
	public void setQuestionOrder(long questionOrder) {
		this.questionOrder = questionOrder;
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
	
	public String getCommentWorks() {
		return commentWorks;
	}
	public void setCommentWorks(String commentWorks) {
		this.commentWorks = commentWorks;
	}

	public String getCommentReforms() {
		return commentReforms;
	}
	public void setCommentReforms(String commentReforms) {
		this.commentReforms = commentReforms;
	}
	
	public String getCommentSAC() {
		return commentSAC;
	}
	public void setCommentSAC(String commentSAC) {
		this.commentSAC = commentSAC;
	}
	
	public Date getAnswerWorks() {
		return answerWorks;
	}
	public void setAnswerWorks(Date answerWorks) {
		this.answerWorks = answerWorks;
	}
	
	public Date getAnswerReforms() {
		return answerReforms;
	}
	public void setAnswerReforms(Date answerReforms) {
		this.answerReforms = answerReforms;
	}
	
	public Date getAnswerSAC() {
		return answerSAC;
	}
	public void setAnswerSAC(Date answerSAC) {
		this.answerSAC = answerSAC;
	}

	public boolean isDetailModified() {
		return detailModified;
	}

	public void setDetailModified(boolean detailModified) {
		this.detailModified = detailModified;
	}

	public String getAddCommentWorks() {
		return addCommentWorks;
	}

	public void setAddCommentWorks(String addCommentWorks) {
		this.addCommentWorks = addCommentWorks;
	}

	public String getAddCommentReforms() {
		return addCommentReforms;
	}

	public void setAddCommentReforms(String addCommentReforms) {
		this.addCommentReforms = addCommentReforms;
	}

	public String getAddCommentSAC() {
		return addCommentSAC;
	}

	public void setAddCommentSAC(String addCommentSAC) {
		this.addCommentSAC = addCommentSAC;
	}

	public String getDependenciaId() {
		return dependenciaId;
	}

	public void setDependenciaId(String dependenciaId) {
		this.dependenciaId = dependenciaId;
	}

	public String getRespuestaId() {
		return respuestaId;
	}

	public void setRespuestaId(String respuestaId) {
		this.respuestaId = respuestaId;
	}

	public ArrayList<String> getDocumentsToDelete() {
		return documentsToDelete;
	}

	public void setDocumentsToDelete(ArrayList<String> documentsToDelete) {
		this.documentsToDelete = documentsToDelete;
	}

	public int getAnswerReformsEnum() {
		return answerReformsEnum;
	}

	public void setAnswerReformsEnum(int answerReformsEnum) {
		this.answerReformsEnum = answerReformsEnum;
	}
}
