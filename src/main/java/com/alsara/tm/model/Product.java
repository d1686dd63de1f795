/*
 * Holds one product: its ids, name, two int special-condition codes, delivery date and two lists
 * of Action, plus optional zone, phase, type and block strings. Two constructors exist: the longer
 * one fills the action lists and the shorter leaves them null. Neither sets zone, phase, type or
 * block, so those stay null until their setters run.
 */
package com.alsara.tm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializing a Product whose action lists are non-null needs each Action in them to be
 * Serializable, or Java throws NotSerializableException.
 */
public class Product implements Serializable{

	private String id;
	private long orcId;
	private int specialConditions;
	private int equipmentSpecialConditions;
	private Date deliveryDate;
	private String name;
	/**
	 * Lists are held by reference, and the getters return the same objects.
	 */
	private ArrayList<Action> pendingActions;
	private ArrayList<Action> doneActions;
	private String productZone;
	private String productPhase;
	private String productType;
	private String productBlock;

	/**
	 * Here name comes after deliveryDate, but it is third in the other constructor. Both start
	 * with (String, long), so check argument positions when switching between them.
	 */
	public Product(String id, long orcId, int specialConditions, int equipmentSpecialConditions, Date deliveryDate,
			String name, ArrayList<Action> pendingActions, ArrayList<Action> doneActions) {
		super();
		this.id = id;
		this.orcId = orcId;
		this.specialConditions = specialConditions;
		this.equipmentSpecialConditions = equipmentSpecialConditions;
		this.deliveryDate = deliveryDate;
		this.name = name;
		this.pendingActions = pendingActions;
		this.doneActions = doneActions;
	}

	/**
	 * Leaves pendingActions and doneActions null, so their getters return null rather than empty
	 * lists until a setter runs.
	 */
	public Product(String id, long orcId, String name, int specialConditions, int equipmentSpecialConditions, Date deliveryDate) {
		super();
		this.id = id;
		this.orcId = orcId;
		this.name = name;
		this.specialConditions = specialConditions;
		this.equipmentSpecialConditions = equipmentSpecialConditions;
		this.deliveryDate = deliveryDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Action> getPendingActions() {
		return pendingActions;
	}

	public void setPendingActions(ArrayList<Action> pendingActions) {
		this.pendingActions = pendingActions;
	}

	public ArrayList<Action> getDoneActions() {
		return doneActions;
	}
	
	public void setDoneActions(ArrayList<Action> doneActions) {
		this.doneActions = doneActions;
	}

	public long getOrcId() {
		return orcId;
	}

	public void setOrcId(long orcId) {
		this.orcId = orcId;
	}

	public int getSpecialConditions() {
		return specialConditions;
	}

	public void setSpecialConditions(int specialConditions) {
		this.specialConditions = specialConditions;
	}

	public int getEquipmentSpecialConditions() {
		return equipmentSpecialConditions;
	}

	public void setEquipmentSpecialConditions(int equipmentSpecialConditions) {
		this.equipmentSpecialConditions = equipmentSpecialConditions;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getProductZone() {
		return productZone;
	}

	public void setProductZone(String productZone) {
		this.productZone = productZone;
	}

	public String getProductPhase() {
		return productPhase;
	}

	public void setProductPhase(String productPhase) {
		this.productPhase = productPhase;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductBlock() {
		return productBlock;
	}

	public void setProductBlock(String productBlock) {
		this.productBlock = productBlock;
	}

}
