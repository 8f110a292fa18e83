/*
 * Holds three String values for one record, set through the three-argument constructor or the
 * setters without any check.
 */
package com.talmevan.bean;

public class TowTwentyInfo {
	/** 交易总金额 */
	private String TXNAMOUNT;
	/** 机具信息 */
	private String MID;
	/** 商户名称 */
	private String RNAME;

	public TowTwentyInfo() {
		super();
	}

	/**
	 * Parameters go in the order TXNAMOUNT, MID, RNAME, unlike SettleAccountInfo, where MID comes
	 * first. All are Strings, so a misordered call compiles.
	 */
	public TowTwentyInfo(String tXNAMOUNT, String mID, String rNAME) {
		super();
		TXNAMOUNT = tXNAMOUNT;
		MID = mID;
		RNAME = rNAME;
	}

	public String getTXNAMOUNT() {
		return TXNAMOUNT;
	}

	public void setTXNAMOUNT(String tXNAMOUNT) {
		TXNAMOUNT = tXNAMOUNT;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}

	public String getRNAME() {
		return RNAME;
	}

	public void setRNAME(String rNAME) {
		RNAME = rNAME;
	}

}
