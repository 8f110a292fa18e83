package com.ralvelix.shop.model;

/**
 * One service item of a value card (name, unit and price), parsed with Gson.
 */
public class SreachObjInfo {
	private String itemName;
	private String itemUnit;
	private int itemPrice;

	public String getItemName() {
		return itemName;
	}

	public String getItemUnit() {
		return itemUnit;
	}

	public int getItemPrice() {
		return itemPrice;
	}
}
