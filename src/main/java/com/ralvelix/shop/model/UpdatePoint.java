/*
 * Four public String fields that are set directly, with only the implicit no-argument constructor.
 */
package com.ralvelix.shop.model;

public class UpdatePoint {
	public String pointPara;
	public String id;
	public String point;
	public String enabled;

}
