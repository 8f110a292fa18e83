package com.ralvelix.shop.model;

import java.io.Serializable;

/**
 * One member row of a member list (memberList of querymember.do and the member lists). Sent as
 * the Intent extra "object", so it is Serializable.
 */
public class ZeroBean implements Serializable {
	private String memID;
	private String userName;
	private String cellPhone;
	private String point;
	private String code;

	public String getMemID() {
		return memID;
	}
	public String getUserName() {
		return userName;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public String getPoint() {
		return point;
	}
	public String getCode() {
		return code;
	}
}
