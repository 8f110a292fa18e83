/*
 * Holds a loginName and a userPassword as public Strings that are set directly.
 */
package com.ralvelix.shop.model;

public class User {

	public String loginName;
	public String userPassword;

}
