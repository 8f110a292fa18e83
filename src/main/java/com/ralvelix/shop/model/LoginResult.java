package com.ralvelix.shop.model;

/**
 * The merchant's login session, kept in HRTApplication. A non-empty parentID marks a staff
 * sub-account.
 */
public class LoginResult {

	private String merchantID;
	private String parentID;
	private String merchantName;
	private String permmisionValue;

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setPermmisionValue(String permmisionValue) {
		this.permmisionValue = permmisionValue;
	}
}
