/*
 * Describes one coupon held by a user, for display: title, description, use rule, image link,
 * unique code number, merchant name, ID and details, landmark, and start and end times. All eleven
 * fields are Strings, stored without checks or conversion and null until set.
 */
package com.ralvelix.shop.model;

import java.io.Serializable;

/**
 * It implements Serializable and every field is a String, so default Java serialization can write
 * and read an instance as it is. No serialVersionUID is declared, so the runtime computes one from
 * the shape of the class, and adding or removing fields changes that value.
 */
public class MyCouponSingle implements Serializable {
	//couponInfo 优惠券详细描述
	//couponImgUrl 优惠券图片链接
	//codeNum 优惠券唯一编号
	//couponTitle 优惠券标题
	private String couponTitle;
	private String couponInfo;
	private String couponUseRule;
	private String couponImgUrl;
	private String codeNum;
	private String merchantName;
	private String merInfoDetal;
	private String startTime;
	private String merchantID;
	private String endTime;
	private String landMark;
	public String getCouponTitle() {
		return couponTitle;
	}
	public void setCouponTitle(String couponTitle) {
		this.couponTitle = couponTitle;
	}
	public String getCouponInfo() {
		return couponInfo;
	}
	public void setCouponInfo(String couponInfo) {
		this.couponInfo = couponInfo;
	}
	public String getCouponUseRule() {
		return couponUseRule;
	}
	public void setCouponUseRule(String couponUseRule) {
		this.couponUseRule = couponUseRule;
	}
	public String getCouponImgUrl() {
		return couponImgUrl;
	}
	public void setCouponImgUrl(String couponImgUrl) {
		this.couponImgUrl = couponImgUrl;
	}
	public String getCodeNum() {
		return codeNum;
	}
	public void setCodeNum(String codeNum) {
		this.codeNum = codeNum;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getMerInfoDetal() {
		return merInfoDetal;
	}
	public void setMerInfoDetal(String merInfoDetal) {
		this.merInfoDetal = merInfoDetal;
	}
	/**
	 * startTime and endTime are stored as given, and nothing compares one with the other.
	 */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getMerchantID() {
		return merchantID;
	}
	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getLandMark() {
		return landMark;
	}
	public void setLandMark(String landMark) {
		this.landMark = landMark;
	}
	
	

}
