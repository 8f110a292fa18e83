/*
 * Holds four values, all as Strings, in one record. None is parsed or checked, so callers convert
 * them when they need numbers or dates.
 */
package com.talmevan.bean;

public class DynamicInfo {
	/** 交易总额 */
	private String TXNAMOUNTALL;
	/** 交易日期 */
	private String TXNDAY;
	/** 未出机总天数 */
	private String numberUnits;
	/** 未出机交易比较 */
	private String beiShu;

	public DynamicInfo() {
		super();
	}

	public DynamicInfo(String tXNAMOUNTALL, String tXNDAY, String numberUnits, String beiShu) {
		super();
		TXNAMOUNTALL = tXNAMOUNTALL;
		TXNDAY = tXNDAY;
		// this. is needed for numberUnits and beiShu because their parameters share the field
		// names exactly, while tXNAMOUNTALL and tXNDAY differ from their fields by letter case.
		this.numberUnits = numberUnits;
		this.beiShu = beiShu;
	}

	public String getTXNAMOUNTALL() {
		return TXNAMOUNTALL;
	}

	public void setTXNAMOUNTALL(String tXNAMOUNTALL) {
		TXNAMOUNTALL = tXNAMOUNTALL;
	}

	public String getTXNDAY() {
		return TXNDAY;
	}

	public void setTXNDAY(String tXNDAY) {
		TXNDAY = tXNDAY;
	}

	public String getNumberUnits() {
		return numberUnits;
	}

	public void setNumberUnits(String numberUnits) {
		this.numberUnits = numberUnits;
	}

	public String getBeiShu() {
		return beiShu;
	}

	public void setBeiShu(String beiShu) {
		this.beiShu = beiShu;
	}

}
