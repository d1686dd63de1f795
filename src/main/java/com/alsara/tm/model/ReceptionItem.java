/*
 * Holds one received item: product id, name and type, a log string with a separate addToLog
 * string, int answer and status codes, file ids with local photo names, and three numbered groups
 * (2, 3, 4). Each group has an int code, a notes string and a file-id string. The constructor
 * takes every field, including detailModified and documentsToDelete, so no field starts with a
 * fixed default. Every field has a plain getter and setter, and no method validates or combines
 * values.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceptionItem implements Serializable {


	private ArrayList<Long> filesId;
	private ArrayList<String> localPhotos;
	private String productName;

	/**
	 * Nothing in the class appends addToLog into log; the two strings change only through their
	 * own setters.
	 */
	private String log;
	private String addToLog;
	private int answer;
	
	/**
	 * These are ints, not booleans, and any value is stored unchanged.
	 */
	private int receptioned;
	private int hasIncidences;
	private String state;
	private boolean detailModified;

	private long productId;
	private String productType;
	private long recId;
	private long recVersion;
	
	/**
	 * Whatever the caller passes is kept, including null, so check before iterating.
	 */
	private ArrayList<String> documentsToDelete;

	private int SCLLimpieza2Enum;
	private int SCLLimpieza3Enum;
	private int SCLLimpieza4Enum;

	private String SCLLimpieza2Notas;
	private String SCLLimpieza3Notas;
	private String SCLLimpieza4Notas;
	
	/**
	 * These String fields are separate from the filesId list. Nothing here converts or syncs
	 * between them.
	 */
	private String idFicheros;
	private String idFicheros3;
	private String idFicheros4;
	
	/**
	 * Codes 0, 1, 2 and 4 are declared for callers, but no method in this class reads them. The
	 * int setters accept any value.
	 */
	public static final int CHECKLIST_EMPTY = 0;
	public static final int CHECKLIST_KO = 1;
	public static final int CHECKLIST_OK = 2;
	public static final int CHECKLIST_NOT_PERFECT = 4;
	
	

	/**
	 * Takes 24 positional values with long same-typed runs: three ints, then three notes Strings,
	 * then three file-id Strings. A misordered argument compiles without warning. Lists are kept
	 * by reference, not copied.
	 */
	public ReceptionItem(ArrayList<Long> filesId, ArrayList<String> localPhotos, 
			String productName, String log, String addToLog, int answer, 
			int receptioned, int hasIncidences, String state, boolean detailModified,
			long productId, String productType, long recId, long recVersion, ArrayList<String> documentsToDelete,
			int SCLLimpieza2Enum, int SCLLimpieza3Enum, int SCLLimpieza4Enum,
			String SCLLimpieza2Notas, String SCLLimpieza3Notas, String SCLLimpieza4Notas, 
			String idFicheros, String idFicheros3, String idFicheros4
			) {
		super();
		this.filesId = filesId;
		this.localPhotos = localPhotos;		
		this.productName = productName;
		this.log = log;
		this.addToLog = addToLog;
		this.answer = answer;		
		this.receptioned = receptioned;
		this.hasIncidences = hasIncidences;
		this.state = state;
		this.detailModified = detailModified;
		this.productId = productId;
		this.productType = productType;
		this.recId = recId;
		this.recVersion = recVersion;
		this.documentsToDelete = documentsToDelete;
		this.SCLLimpieza2Enum = SCLLimpieza2Enum;
		this.SCLLimpieza3Enum = SCLLimpieza3Enum;
		this.SCLLimpieza4Enum = SCLLimpieza4Enum;
		this.SCLLimpieza2Notas = SCLLimpieza2Notas;
		this.SCLLimpieza3Notas = SCLLimpieza3Notas;
		this.SCLLimpieza4Notas = SCLLimpieza4Notas;
		this.idFicheros = idFicheros;
		this.idFicheros3 = idFicheros3;
		this.idFicheros4 = idFicheros4;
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
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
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
	public int getReceptioned() {
		return receptioned;
	}
	public void setReceptioned(int receptioned) {
		this.receptioned = receptioned;
	}
	public int getHasIncidences() {
		return hasIncidences;
	}
	public void setHasIncidences(int hasIncidences) {
		this.hasIncidences = hasIncidences;
	}	
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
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

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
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

	public ArrayList<String> getDocumentsToDelete() {
		return documentsToDelete;
	}

	public void setDocumentsToDelete(ArrayList<String> documentsToDelete) {
		this.documentsToDelete = documentsToDelete;
	}

	public int getSCLLimpieza2Enum() {
		return SCLLimpieza2Enum;
	}

	/**
	 * The field name starts with a capital and the parameter with a lower-case letter, so this
	 * bare assignment writes the field. Renaming the parameter to match the field would make it
	 * assign to itself and leave the field unchanged. The same holds for the other SCLLimpieza
	 * setters below.
	 */
	public void setSCLLimpieza2Enum(int sCLLimpieza2Enum) {
		SCLLimpieza2Enum = sCLLimpieza2Enum;
	}

	public int getSCLLimpieza3Enum() {
		return SCLLimpieza3Enum;
	}

	public void setSCLLimpieza3Enum(int sCLLimpieza3Enum) {
		SCLLimpieza3Enum = sCLLimpieza3Enum;
	}

	public int getSCLLimpieza4Enum() {
		return SCLLimpieza4Enum;
	}

	public void setSCLLimpieza4Enum(int sCLLimpieza4Enum) {
		SCLLimpieza4Enum = sCLLimpieza4Enum;
	}

	public String getSCLLimpieza2Notas() {
		return SCLLimpieza2Notas;
	}


	public void setSCLLimpieza2Notas(String sCLLimpieza2Notas) {
		SCLLimpieza2Notas = sCLLimpieza2Notas;
	}


	public String getSCLLimpieza3Notas() {
		return SCLLimpieza3Notas;
	}


	public void setSCLLimpieza3Notas(String sCLLimpieza3Notas) {
		SCLLimpieza3Notas = sCLLimpieza3Notas;
	}


	public String getSCLLimpieza4Notas() {
		return SCLLimpieza4Notas;
	}


	public void setSCLLimpieza4Notas(String sCLLimpieza4Notas) {
		SCLLimpieza4Notas = sCLLimpieza4Notas;
	}


	public String getIdFicheros() {
		return idFicheros;
	}


	public void setIdFicheros(String idFicheros) {
		this.idFicheros = idFicheros;
	}


	public String getIdFicheros3() {
		return idFicheros3;
	}


	public void setIdFicheros3(String idFicheros3) {
		this.idFicheros3 = idFicheros3;
	}


	public String getIdFicheros4() {
		return idFicheros4;
	}


	public void setIdFicheros4(String idFicheros4) {
		this.idFicheros4 = idFicheros4;
	}

}
