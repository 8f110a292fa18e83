/*
 * Holds one record of thirteen String values passed in unchanged, with a getter and setter for
 * each. Nothing is parsed, validated or derived, so every field stays null until it is set.
 */
package com.talmevan.bean;

public class RealTimeInfo {
	/** 交易ID */
	private String PKID;
	/** 商户号 */
	private String MID;
	/**
	 * TID has no comment of its own. Like the rest, it is a plain String that is stored as given.
	 */
	private String TID;
	/** 卡号 */
	private String CARDPAN;
	/** 交易金额 */
	private String TXNAMOUNT;
	/** 交易日期 */
	private String TXNDAY;
	/** 交易时间 */
	private String TXNDATE;
	/** 交易类型 */
	private String TXNTTPE;
	/** 授权码 */
	private String AUTHCODE;
	/** 流水号 */
	private String STAN;
	/** 参考号 */
	private String RRN;
	/** 后台响应码 */
	private String ReapCode;
	/** 处理码 */
	private String PROCCODE;

	public RealTimeInfo() {
		super();
	}

	/**
	 * All thirteen parameters are Strings, so the compiler cannot catch arguments passed in the
	 * wrong order. They must follow the field declaration order, with TXNDAY before TXNDATE.
	 */
	public RealTimeInfo(String pKID, String mID, String tID, String cARDPAN, String tXNAMOUNT, String tXNDAY,
			String tXNDATE, String tXNTTPE, String aUTHCODE, String sTAN, String rRN, String reapCode,
			String pROCCODE) {
		super();
		PKID = pKID;
		MID = mID;
		TID = tID;
		CARDPAN = cARDPAN;
		TXNAMOUNT = tXNAMOUNT;
		TXNDAY = tXNDAY;
		TXNDATE = tXNDATE;
		// TXNTTPE is spelled this way in the field, the parameter and both accessors, so callers
		// must use getTXNTTPE and setTXNTTPE exactly as written.
		TXNTTPE = tXNTTPE;
		AUTHCODE = aUTHCODE;
		STAN = sTAN;
		RRN = rRN;
		// ReapCode, unlike the other fields, is in mixed case, so its accessors are getReapCode
		// and setReapCode rather than an all-capitals form.
		ReapCode = reapCode;
		PROCCODE = pROCCODE;
	}

	public String getPKID() {
		return PKID;
	}

	public void setPKID(String pKID) {
		PKID = pKID;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}

	public String getTID() {
		return TID;
	}

	public void setTID(String tID) {
		TID = tID;
	}

	public String getCARDPAN() {
		return CARDPAN;
	}

	public void setCARDPAN(String cARDPAN) {
		CARDPAN = cARDPAN;
	}

	public String getTXNAMOUNT() {
		return TXNAMOUNT;
	}

	public void setTXNAMOUNT(String tXNAMOUNT) {
		TXNAMOUNT = tXNAMOUNT;
	}

	public String getTXNDAY() {
		return TXNDAY;
	}

	public void setTXNDAY(String tXNDAY) {
		TXNDAY = tXNDAY;
	}

	public String getTXNDATE() {
		return TXNDATE;
	}

	public void setTXNDATE(String tXNDATE) {
		TXNDATE = tXNDATE;
	}

	public String getTXNTTPE() {
		return TXNTTPE;
	}

	public void setTXNTTPE(String tXNTTPE) {
		TXNTTPE = tXNTTPE;
	}

	public String getAUTHCODE() {
		return AUTHCODE;
	}

	public void setAUTHCODE(String aUTHCODE) {
		AUTHCODE = aUTHCODE;
	}

	public String getSTAN() {
		return STAN;
	}

	public void setSTAN(String sTAN) {
		STAN = sTAN;
	}

	public String getRRN() {
		return RRN;
	}

	public void setRRN(String rRN) {
		RRN = rRN;
	}

	public String getReapCode() {
		return ReapCode;
	}

	public void setReapCode(String reapCode) {
		ReapCode = reapCode;
	}

	public String getPROCCODE() {
		return PROCCODE;
	}

	public void setPROCCODE(String pROCCODE) {
		PROCCODE = pROCCODE;
	}

}
