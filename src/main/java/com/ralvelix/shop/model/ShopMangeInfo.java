/*
 * Holds the counts for one coupon, identified by couponCode: times received, times used,
 * exchanges, and amountCount. Each is a String, null until set, and no total is derived here.
 */
package com.ralvelix.shop.model;

public class ShopMangeInfo {

	//优惠券流水编号
	private String couponCode;
	//领取次数
	private String sendCount;
	//使用次数
	private String hasUseCount;
	//兑换数
	private String exchangeCount;
	private String amountCount;
	public String getCouponCode() {
		return couponCode;
	}
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}
	public String getSendCount() {
		return sendCount;
	}
	public void setSendCount(String sendCount) {
		this.sendCount = sendCount;
	}
	public String getHasUseCount() {
		return hasUseCount;
	}
	public void setHasUseCount(String hasUseCount) {
		this.hasUseCount = hasUseCount;
	}
	public String getExchangeCount() {
		return exchangeCount;
	}
	public void setExchangeCount(String exchangeCount) {
		this.exchangeCount = exchangeCount;
	}
	/**
	 * amountCount is text like the counts, so parse it before summing: "3" + "4" as Strings gives
	 * "34", not 7.
	 */
	public String getAmountCount() {
		return amountCount;
	}
	public void setAmountCount(String amountCount) {
		this.amountCount = amountCount;
	}
	
}
