/*
 * Holds eight totals for the current day, each as a String: two amount sums, member and consumer
 * counts, given and used counts, and the number and summed amount of available merchant vouchers.
 * It can be filled all at once through the eight-argument constructor, or one field at a time
 * through the setters after the no-argument constructor. Its first four fields match
 * HisStatusticInfo, and in the other four names Today takes the place of His.
 */
package com.ralvelix.shop.model;

public class StatisticInfo {

	private String sumActAmount;
	private String sumPayAmount;
	private String memCount;
	private String consumerCount;
	private String giveCountToday;
	private String hasUseToday;
	private String availableMerchantVoucherTodayNum;
	private String availableMerchantVoucherTodaySumAmount;
	/**
	 * All eight parameters are Strings, so the compiler cannot catch arguments passed in the wrong
	 * order. They must follow the field order, from sumActAmount first to
	 * availableMerchantVoucherTodaySumAmount last.
	 */
	public StatisticInfo(String sumActAmount, String sumPayAmount, String memCount, String consumerCount,
			String giveCountToday, String hasUseToday, String availableMerchantVoucherTodayNum,
			String availableMerchantVoucherTodaySumAmount) {
		super();
		this.sumActAmount = sumActAmount;
		this.sumPayAmount = sumPayAmount;
		this.memCount = memCount;
		this.consumerCount = consumerCount;
		this.giveCountToday = giveCountToday;
		this.hasUseToday = hasUseToday;
		this.availableMerchantVoucherTodayNum = availableMerchantVoucherTodayNum;
		this.availableMerchantVoucherTodaySumAmount = availableMerchantVoucherTodaySumAmount;
	}
	/**
	 * Leaves all eight fields null, for callers that then set them one at a time.
	 */
	public StatisticInfo() {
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
	public String getGiveCountToday() {
		return giveCountToday;
	}
	public void setGiveCountToday(String giveCountToday) {
		this.giveCountToday = giveCountToday;
	}
	public String getHasUseToday() {
		return hasUseToday;
	}
	public void setHasUseToday(String hasUseToday) {
		this.hasUseToday = hasUseToday;
	}
	public String getAvailableMerchantVoucherTodayNum() {
		return availableMerchantVoucherTodayNum;
	}
	public void setAvailableMerchantVoucherTodayNum(String availableMerchantVoucherTodayNum) {
		this.availableMerchantVoucherTodayNum = availableMerchantVoucherTodayNum;
	}
	public String getAvailableMerchantVoucherTodaySumAmount() {
		return availableMerchantVoucherTodaySumAmount;
	}
	public void setAvailableMerchantVoucherTodaySumAmount(String availableMerchantVoucherTodaySumAmount) {
		this.availableMerchantVoucherTodaySumAmount = availableMerchantVoucherTodaySumAmount;
	}
}
