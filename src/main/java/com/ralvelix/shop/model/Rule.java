/*
 * Holds one point rule for a merchant: pointPara, id, point, enabled, ruleName, merId and
 * arithType, all public Strings. Each field can be read or written directly or through its getter
 * and setter, and both ways reach the same field.
 */
package com.ralvelix.shop.model;

public class Rule {
	public String pointPara;
	public String id;
	public String point;
	public String enabled;
	public String ruleName;
	public String merId;
	public String arithType;
	
	/**
	 * Takes seven Strings in field order. Because they all share one type, arguments passed in the
	 * wrong order still compile without error.
	 */
	public Rule(String pointPara, String id, String point, String enabled, String ruleName, String merId,
			String arithType) {
		super();
		this.pointPara = pointPara;
		this.id = id;
		this.point = point;
		this.enabled = enabled;
		this.ruleName = ruleName;
		this.merId = merId;
		this.arithType = arithType;
	}
	
	/**
	 * Leaves every field null, for callers that fill the fields afterwards either directly or
	 * through the setters.
	 */
	public Rule() {
		super();
	}

	public String getPointPara() {
		return pointPara;
	}

	public void setPointPara(String pointPara) {
		this.pointPara = pointPara;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getMerId() {
		return merId;
	}

	public void setMerId(String merId) {
		this.merId = merId;
	}

	public String getArithType() {
		return arithType;
	}

	public void setArithType(String arithType) {
		this.arithType = arithType;
	}

	
}
