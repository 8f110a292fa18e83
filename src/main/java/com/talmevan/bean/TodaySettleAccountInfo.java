/*
 * Holds four String values for one record, stored exactly as passed. No amount or date among them
 * is parsed.
 */
package com.talmevan.bean;

public class TodaySettleAccountInfo {
	/** 当前交易的卡号 */
	private String CARDPAN;

	/** 交易金额 */
	private String TXNAMOUNT;
	/** 收益 */
	private String PRFITS;
	/** 交易日期 */
	private String TXNDAY;

	/**
	 * Leaves all four fields null until the setters run.
	 */
	public TodaySettleAccountInfo() {
		super();
	}

	/**
	 * The order is CARDPAN, TXNAMOUNT, PRFITS, TXNDAY. All four are Strings, so a swapped argument
	 * still compiles.
	 */
	public TodaySettleAccountInfo(String cARDPAN, String tXNAMOUNT, String pRFITS, String tXNDAY) {
		super();
		CARDPAN = cARDPAN;
		TXNAMOUNT = tXNAMOUNT;
		PRFITS = pRFITS;
		TXNDAY = tXNDAY;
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

	public String getPRFITS() {
		return PRFITS;
	}

	public void setPRFITS(String pRFITS) {
		PRFITS = pRFITS;
	}

	public String getTXNDAY() {
		return TXNDAY;
	}

	public void setTXNDAY(String tXNDAY) {
		TXNDAY = tXNDAY;
	}

}
