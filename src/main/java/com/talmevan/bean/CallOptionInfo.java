/*
 * Holds four String values as they arrive, with no conversion. The two trading figures and GAINS
 * stay text, so any arithmetic on them needs parsing by the caller.
 */
package com.talmevan.bean;

public class CallOptionInfo {
	private String TODAYTRAING;
	private String YESTERDAYTRADING;
	private String GAINS;
	private String MER_NAME;

	public CallOptionInfo() {
		super();
	}

	public CallOptionInfo(String tODAYTRAING, String yESTERDAYTRADING, String gAINS, String mER_NAME) {
		super();
		TODAYTRAING = tODAYTRAING;
		YESTERDAYTRADING = yESTERDAYTRADING;
		GAINS = gAINS;
		MER_NAME = mER_NAME;
	}

	/**
	 * Accessor names copy the field spellings exactly, including TODAYTRAING, so renaming a field
	 * has to be matched in its getter and setter.
	 */
	public String getTODAYTRAING() {
		return TODAYTRAING;
	}

	public void setTODAYTRAING(String tODAYTRAING) {
		TODAYTRAING = tODAYTRAING;
	}

	public String getYESTERDAYTRADING() {
		return YESTERDAYTRADING;
	}

	public void setYESTERDAYTRADING(String yESTERDAYTRADING) {
		YESTERDAYTRADING = yESTERDAYTRADING;
	}

	public String getGAINS() {
		return GAINS;
	}

	public void setGAINS(String gAINS) {
		GAINS = gAINS;
	}

	public String getMER_NAME() {
		return MER_NAME;
	}

	public void setMER_NAME(String mER_NAME) {
		MER_NAME = mER_NAME;
	}

}
