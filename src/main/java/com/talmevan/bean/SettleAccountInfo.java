/*
 * Holds three Strings and one int for a single record, set by the four-argument constructor or the
 * setters with nothing checked.
 */
package com.talmevan.bean;

public class SettleAccountInfo {
	/** 机具信息 */
	private String MID;
	/** 当月总金额 */
	private String NOMNAMTALL;
	/** 商户名称 */
	private String RNAME;
	/** 序号 */
	private int total;

	public SettleAccountInfo() {
		super();
	}

	public SettleAccountInfo(String mID, String nOMNAMTALL, String rNAME, int total) {
		super();
		MID = mID;
		NOMNAMTALL = nOMNAMTALL;
		RNAME = rNAME;
		// total is an int, so it reads 0 after the no-argument constructor. this. is required
		// because its parameter has exactly the field's name.
		this.total = total;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}

	public String getNOMNAMTALL() {
		return NOMNAMTALL;
	}

	public void setNOMNAMTALL(String nOMNAMTALL) {
		NOMNAMTALL = nOMNAMTALL;
	}

	public String getRNAME() {
		return RNAME;
	}

	public void setRNAME(String rNAME) {
		RNAME = rNAME;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
