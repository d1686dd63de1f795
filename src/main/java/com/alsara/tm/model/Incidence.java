/*
 * Holds one incidence record as a Serializable value object. It keeps identifiers, descriptive
 * text, dates for creation, finishing and material request, not-applicable and material-request
 * flags with their details, and attached file ids. Every field has a getter and setter, and only
 * getEstancia adds logic, turning a null estancia into an empty string. The constructor sets most
 * fields but leaves estancia, localPhotos and documentsToDelete unset, so they start null until
 * their setters run.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializable with no custom hooks, so default Java serialization writes every field, including
 * the lists. Renaming or retyping a field changes the stream form.
 */
public class Incidence implements Serializable{
	
	private long incidenceId;
	private String detailId;
	private String type;
	private String subchapter;
	private Date date;
	private String description;
	/**
	 * order is an int while listNumber is a long. They are independent values that nothing here
	 * relates.
	 */
	private int order;
	/**
	 * The reason and detail strings are kept whatever this flag says. Setting notApplicable to
	 * false does not clear them.
	 */
	private boolean notApplicable;
	private String reasonNotApplicable;
	private String detailNotApplicable;
	private Date dateFinished;
	/**
	 * The request date and user are likewise independent of the flag and are not cleared when it
	 * turns false.
	 */
	private boolean materialRequest;
	private Date dateMaterialRequest;
	private String userMaterialRequest;	
	private long listNumber;
	private String finishedDetails;
	private String estancia;
	
	private long recVersion;
	private long recId;
	
	// Ficheros subidos en cada incidencia
	private ArrayList<Long> filesId;
	// Alias de los ficheros para subirlos
	private ArrayList<String> localPhotos;
	
	/**
	 * Not set by the constructor, so it is null until setDocumentsToDelete runs.
	 */
	private ArrayList<String> documentsToDelete;
	
	/**
	 * This is an int, not a boolean, and any value is kept as given.
	 */
	private int justObservations;
	
	private String createdBy;
	
	
	/**
	 * Takes 21 positional values, starting with filesId. recVersion comes before recId here, the
	 * reverse of their field order, and both are longs, so a swap compiles silently.
	 */
	public Incidence(ArrayList<Long> filesId, long incidenceId, String detailId, String type,
			String subchapter, Date date, String description, int order,
			boolean notApplicable, String reasonNotApplicable,
			String detailNotApplicable, Date dateFinished,
			boolean materialRequest, Date dateMaterialRequest,
			String userMaterialRequest, long listNumber,
			String finishedDetails, long recVersion, long recId, int justObservations,
			String createdBy) {
		
		super();
		this.filesId = filesId;
		this.incidenceId = incidenceId;
		this.detailId = detailId;
		this.type = type;
		this.subchapter = subchapter;
		this.date = date;
		this.description = description;
		this.order = order;
		this.notApplicable = notApplicable;
		this.reasonNotApplicable = reasonNotApplicable;
		this.detailNotApplicable = detailNotApplicable;
		this.dateFinished = dateFinished;
		this.materialRequest = materialRequest;
		this.dateMaterialRequest = dateMaterialRequest;
		this.userMaterialRequest = userMaterialRequest;
		this.listNumber = listNumber;	
		this.finishedDetails = finishedDetails;	
		this.recVersion = recVersion;
		this.recId = recId;
		this.justObservations = justObservations;
		this.createdBy = createdBy;
	}

	public long getIncidenceId() {
		return incidenceId;
	}

	public void setIncidenceId(long incidenceId) {
		this.incidenceId = incidenceId;
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isNotApplicable() {
		return notApplicable;
	}

	public void setNotApplicable(boolean notApplicable) {
		this.notApplicable = notApplicable;
	}

	public String getReasonNotApplicable() {
		return reasonNotApplicable;
	}

	public void setReasonNotApplicable(String reasonNotApplicable) {
		this.reasonNotApplicable = reasonNotApplicable;
	}

	public String getDetailNotApplicable() {
		return detailNotApplicable;
	}

	public void setDetailNotApplicable(String detailNotApplicable) {
		this.detailNotApplicable = detailNotApplicable;
	}

	public Date getDateFinished() {
		return dateFinished;
	}

	public void setDateFinished(Date dateFinished) {
		this.dateFinished = dateFinished;
	}

	public boolean isMaterialRequest() {
		return materialRequest;
	}

	public void setMaterialRequest(boolean materialRequest) {
		this.materialRequest = materialRequest;
	}

	public Date getDateMaterialRequest() {
		return dateMaterialRequest;
	}

	public void setDateMaterialRequest(Date dateMaterialRequest) {
		this.dateMaterialRequest = dateMaterialRequest;
	}

	public String getUserMaterialRequest() {
		return userMaterialRequest;
	}

	public void setUserMaterialRequest(String userMaterialRequest) {
		this.userMaterialRequest = userMaterialRequest;
	}

	public long getListNumber() {
		return listNumber;
	}

	public void setListNumber(long listNumber) {
		this.listNumber = listNumber;
	}

	public String getFinishedDetails() {
		return finishedDetails;
	}

	public void setFinishedDetails(String finishedDetails) {
		this.finishedDetails = finishedDetails;
	}

	public long getRecVersion() {
		return recVersion;
	}

	public void setRecVersion(long recVersion) {
		this.recVersion = recVersion;
	}

	public long getRecId() {
		return recId;
	}

	public void setRecId(long recId) {
		this.recId = recId;
	}

	public ArrayList<Long> getFilesId() {
		return filesId;
	}

	public void setFilesId(ArrayList<Long> filesId) {
		this.filesId = filesId;
	}

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public ArrayList<String> getDocumentsToDelete() {
		return documentsToDelete;
	}

	public void setDocumentsToDelete(ArrayList<String> documentsToDelete) {
		this.documentsToDelete = documentsToDelete;
	}

	public int getJustObservations() {
		return justObservations;
	}

	public void setJustObservations(int justObservations) {
		this.justObservations = justObservations;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Accepts null, and the getter then hides it.
	 */
	public void setEstancia(String estancia) {
		this.estancia = estancia;
	}

	/**
	 * Never returns null. A null field gives "", and any other value comes back unchanged, so an
	 * estancia never set and one set to "" read the same. For example, right after construction
	 * getEstancia() gives "", and after setEstancia("A") it gives "A".
	 */
	public String getEstancia() {
		if(this.estancia == null) {
			return "";
		} else {
			return estancia;
		}
	}



	
}
