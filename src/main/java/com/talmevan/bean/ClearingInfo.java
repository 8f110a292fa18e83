/*
 * Groups six values into one record, four as int and two as String, set through the six-argument
 * constructor or the setters with no checks.
 */
package com.talmevan.bean;

public class ClearingInfo {
	/** 清算成功牌照总额 */
	private int MNAMTALL;
	/** 清算未成功牌照总额 */
	private int NOMNAMTALL;
	/** 交易总额 */
	private int trading;
	/** 还款进度 */
	private int REMAINING;
	/** 贷款状态 */
	private String STATUS;
	/** 出结算周期 */
	private String TCYCLE;

	public ClearingInfo() {
		super();
	}

	public ClearingInfo(int mNAMTALL, int nOMNAMTALL, int trading, int rEMAINING, String sTATUS, String tCYCLE) {
		super();
		// The int fields accept only whole numbers from -2,147,483,648 to 2,147,483,647, and after
		// the no-argument constructor each reads 0.
		MNAMTALL = mNAMTALL;
		NOMNAMTALL = nOMNAMTALL;
		// this. is required here because the parameter has exactly the field's name. The other
		// parameters differ from their fields in the case of the first letter, so they assign
		// without it.
		this.trading = trading;
		REMAINING = rEMAINING;
		STATUS = sTATUS;
		TCYCLE = tCYCLE;
	}

	public int getMNAMTALL() {
		return MNAMTALL;
	}

	public void setMNAMTALL(int mNAMTALL) {
		MNAMTALL = mNAMTALL;
	}

	public int getNOMNAMTALL() {
		return NOMNAMTALL;
	}

	public void setNOMNAMTALL(int nOMNAMTALL) {
		NOMNAMTALL = nOMNAMTALL;
	}

	public int getTrading() {
		return trading;
	}

	public void setTrading(int trading) {
		this.trading = trading;
	}

	public int getREMAINING() {
		return REMAINING;
	}

	public void setREMAINING(int rEMAINING) {
		REMAINING = rEMAINING;
	}

	public String getSTATUS() {
		return STATUS;
	}

	public void setSTATUS(String sTATUS) {
		STATUS = sTATUS;
	}

	public String getTCYCLE() {
		return TCYCLE;
	}

	public void setTCYCLE(String tCYCLE) {
		TCYCLE = tCYCLE;
	}

	
}
