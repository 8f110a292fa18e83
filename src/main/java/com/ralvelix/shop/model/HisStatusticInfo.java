/*
 * Holds eight historical totals, each as a String: two amount sums, member and consumer counts,
 * given and used counts, and the number and summed amount of available merchant vouchers. It can
 * be filled all at once through the eight-argument constructor, or one field at a time through the
 * setters after the no-argument constructor. Its first four fields match StatisticInfo, and in the
 * other four names His takes the place of Today.
 */
package com.ralvelix.shop.model;

public class HisStatusticInfo {

	private String sumActAmount;
	private String sumPayAmount;
	private String memCount;
	private String consumerCount;
	private String giveCountHis;
	private String hasUseHis;
	private String availableMerchantVoucherHisNum;
	private String availableMerchantVoucherHisSumAmount;
	

	
	/**
	 * All eight parameters are Strings, so the compiler cannot catch two arguments passed in the
	 * wrong order. They must follow the field order, from sumActAmount first to
	 * availableMerchantVoucherHisSumAmount last.
	 */
	public HisStatusticInfo(String sumActAmount, String sumPayAmount, String memCount, String consumerCount,
			String giveCountHis, String hasUseHis, String availableMerchantVoucherHisNum,
			String availableMerchantVoucherHisSumAmount) {
		super();
		this.sumActAmount = sumActAmount;
		this.sumPayAmount = sumPayAmount;
		this.memCount = memCount;
		this.consumerCount = consumerCount;
		this.giveCountHis = giveCountHis;
		this.hasUseHis = hasUseHis;
		this.availableMerchantVoucherHisNum = availableMerchantVoucherHisNum;
		this.availableMerchantVoucherHisSumAmount = availableMerchantVoucherHisSumAmount;
	}
	
	/**
	 * Leaves all eight fields null, for callers that then fill them one at a time through the
	 * setters.
	 */
	public HisStatusticInfo() {
		super();
	}
	public String getSumActAmount() {
		return sumActAmount;
	}
	public void setSumActAmount(String sumActAmount) {
		this.sumActAmount = sumActAmount;
	}
	public String getSumPayAmount() {
		return sumPayAmount;
	}
	public void setSumPayAmount(String sumPayAmount) {
		this.sumPayAmount = sumPayAmount;
	}
	public String getMemCount() {
		return memCount;
	}
	public void setMemCount(String memCount) {
		this.memCount = memCount;
	}
	public String getConsumerCount() {
		return consumerCount;
	}
	public void setConsumerCount(String consumerCount) {
		this.consumerCount = consumerCount;
	}
	public String getGiveCountHis() {
		return giveCountHis;
	}
	public void setGiveCountHis(String giveCountHis) {
		this.giveCountHis = giveCountHis;
	}
	public String getHasUseHis() {
		return hasUseHis;
	}
	public void setHasUseHis(String hasUseHis) {
		this.hasUseHis = hasUseHis;
	}
	public String getAvailableMerchantVoucherHisNum() {
		return availableMerchantVoucherHisNum;
	}
	public void setAvailableMerchantVoucherHisNum(String availableMerchantVoucherHisNum) {
		this.availableMerchantVoucherHisNum = availableMerchantVoucherHisNum;
	}
	public String getAvailableMerchantVoucherHisSumAmount() {
		return availableMerchantVoucherHisSumAmount;
	}
	public void setAvailableMerchantVoucherHisSumAmount(String availableMerchantVoucherHisSumAmount) {
		this.availableMerchantVoucherHisSumAmount = availableMerchantVoucherHisSumAmount;
	}	
}
