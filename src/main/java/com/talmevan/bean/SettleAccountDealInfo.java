/*
 * Holds five String values for one record, stored as given with no parsing or format check, and
 * exposed through matching getters and setters.
 */
package com.talmevan.bean;

public class SettleAccountDealInfo {
	/** 二磁道掩码 */
	private String CARDPAN;
	/** 交易时的清算金额 */
	private String MNAMT;
	/** 清算时间 */
	private String SCHEDULESETTLEDATE;
	/** 本笔交易金额 */
	private String TXNAMOUNT;
	/** 交易日期 */
	private String TXNDAY;

	/**
	 * Leaves all five fields null until the setters run.
	 */
	public SettleAccountDealInfo() {
		super();
	}

	/**
	 * The five String parameters are taken by position in field order. Swapping, for example,
	 * MNAMT and TXNAMOUNT compiles and stores each value under the other's name.
	 */
	public SettleAccountDealInfo(String cARDPAN, String mNAMT, String sCHEDULESETTLEDATE, String tXNAMOUNT,
			String tXNDAY) {
		super();
		CARDPAN = cARDPAN;
		MNAMT = mNAMT;
		SCHEDULESETTLEDATE = sCHEDULESETTLEDATE;
		TXNAMOUNT = tXNAMOUNT;
		TXNDAY = tXNDAY;
	}

	public String getCARDPAN() {
		return CARDPAN;
	}

	public void setCARDPAN(String cARDPAN) {
		CARDPAN = cARDPAN;
	}

	public String getMNAMT() {
		return MNAMT;
	}

	public void setMNAMT(String mNAMT) {
		MNAMT = mNAMT;
	}

	public String getSCHEDULESETTLEDATE() {
		return SCHEDULESETTLEDATE;
	}

	public void setSCHEDULESETTLEDATE(String sCHEDULESETTLEDATE) {
		SCHEDULESETTLEDATE = sCHEDULESETTLEDATE;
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

}
