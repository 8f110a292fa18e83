/*
 * Holds one record of nine values, set through the nine-argument constructor or the setters. Eight
 * are Strings stored as given. COUNTTXNAMOUNT is a boxed Double, so it can hold a fractional
 * number or null.
 */
package com.talmevan.bean;

public class HistertorInfo {
	/** 卡号 */
	private String CARDPAN;
	/** 流水号 */
	private String STAN;

	/** 终端号 */
	private String TID;
	/** 交易日期 */
	private String TXNDAY;
	/** 交易金额 */
	private String TXNAMOUNT;
	/** 主键id */
	private String PKID;
	/** 文件上传标识 */
	private String IFUPLOAD;
	/** 商户重要信息1 文件名称 */
	private String MINFO1;
	/** 实际交易金额 */
	private Double COUNTTXNAMOUNT;

	public HistertorInfo() {
		super();
	}

	/**
	 * Eight of the nine parameters are Strings taken by position, so a misordered call still
	 * compiles. Only the final Double is type-checked against its slot.
	 */
	public HistertorInfo(String cARDPAN, String sTAN, String tID, String tXNDAY, String tXNAMOUNT, String pKID,
			String iFUPLOAD, String mINFO1, Double cOUNTTXNAMOUNT) {
		super();
		CARDPAN = cARDPAN;
		STAN = sTAN;
		TID = tID;
		TXNDAY = tXNDAY;
		// TXNAMOUNT stays a String and is neither derived from nor linked to COUNTTXNAMOUNT, so
		// the two can disagree unless the caller sets both.
		TXNAMOUNT = tXNAMOUNT;
		PKID = pKID;
		IFUPLOAD = iFUPLOAD;
		MINFO1 = mINFO1;
		// COUNTTXNAMOUNT stays null after the no-argument constructor. Unboxing
		// getCOUNTTXNAMOUNT() into a double at that point throws NullPointerException.
		COUNTTXNAMOUNT = cOUNTTXNAMOUNT;
	}

	public String getCARDPAN() {
		return CARDPAN;
	}

	public void setCARDPAN(String cARDPAN) {
		CARDPAN = cARDPAN;
	}

	public String getSTAN() {
		return STAN;
	}

	public void setSTAN(String sTAN) {
		STAN = sTAN;
	}

	public String getTID() {
		return TID;
	}

	public void setTID(String tID) {
		TID = tID;
	}

	public String getTXNDAY() {
		return TXNDAY;
	}

	public void setTXNDAY(String tXNDAY) {
		TXNDAY = tXNDAY;
	}

	public String getTXNAMOUNT() {
		return TXNAMOUNT;
	}

	public void setTXNAMOUNT(String tXNAMOUNT) {
		TXNAMOUNT = tXNAMOUNT;
	}

	public String getPKID() {
		return PKID;
	}

	public void setPKID(String pKID) {
		PKID = pKID;
	}

	public String getIFUPLOAD() {
		return IFUPLOAD;
	}

	public void setIFUPLOAD(String iFUPLOAD) {
		IFUPLOAD = iFUPLOAD;
	}

	public String getMINFO1() {
		return MINFO1;
	}

	public void setMINFO1(String mINFO1) {
		MINFO1 = mINFO1;
	}

	public Double getCOUNTTXNAMOUNT() {
		return COUNTTXNAMOUNT;
	}

	public void setCOUNTTXNAMOUNT(Double cOUNTTXNAMOUNT) {
		COUNTTXNAMOUNT = cOUNTTXNAMOUNT;
	}

	

}
