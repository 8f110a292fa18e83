/*
 * Four public String fields. The only constructor takes all four, so there is no no-argument
 * constructor.
 */
package com.ralvelix.shop.model;

public class UpdateRule {
	public String pointPara;
	public String id;
	public String point;
	public String enabled;
	
	public UpdateRule(String pointPara, String id, String point, String enabled) {
		super();
		this.pointPara = pointPara;
		this.id = id;
		this.point = point;
		this.enabled = enabled;
	}
	
	
}
