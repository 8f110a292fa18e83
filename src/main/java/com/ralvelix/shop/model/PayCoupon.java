/*
 * Holds one coupon a user has received: the record ID, image URL, name, the user's phone and ID,
 * coupon code, validity start and end, original and discounted amounts, status, how it was
 * fetched, and the template ID. All thirteen fields are Strings, null until set, with no parsing
 * or checks. Several names match CouponTemplate, such as templateID and the amount and date
 * fields, but no code here copies or compares values between the two classes.
 */
package com.ralvelix.shop.model;

public class PayCoupon {

	//用户领取优惠信息ID
	private String couponID;
	//优惠券图片URL
	private String couponURL;
	//优惠券名称
	private String couponName;
	//用户手机号
	private String memPhone;
	//优惠券编号
	private String couponCode;
	//优惠券有效期开始时间
	private String couponStartDate;
	//优惠券有效期结束时间
	private String couponEndDate;
	//优惠券原始金额
	private String couponOrigAmount;
	//优惠券优惠后金额
	private String couponCurrAmount;
	
	//优惠券状态
	private String couponStatus;
	
	//用户ID
	private String memberID;
	
	//领取方式
	private String fetchType;
	
	//优惠券模板ID
	private String templateID;

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getCouponStatus() {
		return couponStatus;
	}

	public void setCouponStatus(String couponStatus) {
		this.couponStatus = couponStatus;
	}

	public String getMemberID() {
		return memberID;
	}

	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public String getCouponID() {
		return couponID;
	}

	public void setCouponID(String couponID) {
		this.couponID = couponID;
	}

	public String getCouponURL() {
		return couponURL;
	}

	public void setCouponURL(String couponURL) {
		this.couponURL = couponURL;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getMemPhone() {
		return memPhone;
	}

	public void setMemPhone(String memPhone) {
		this.memPhone = memPhone;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getCouponStartDate() {
		return couponStartDate;
	}

	public void setCouponStartDate(String couponStartDate) {
		this.couponStartDate = couponStartDate;
	}

	public String getCouponEndDate() {
		return couponEndDate;
	}

	public void setCouponEndDate(String couponEndDate) {
		this.couponEndDate = couponEndDate;
	}

	/**
	 * The amounts are text, so a saving must be worked out by parsing: original "50" and current
	 * "40" give 50 - 40 = 10. Compared as Strings, "100" sorts before "50".
	 */
	public String getCouponOrigAmount() {
		return couponOrigAmount;
	}

	public void setCouponOrigAmount(String couponOrigAmount) {
		this.couponOrigAmount = couponOrigAmount;
	}

	public String getCouponCurrAmount() {
		return couponCurrAmount;
	}

	public void setCouponCurrAmount(String couponCurrAmount) {
		this.couponCurrAmount = couponCurrAmount;
	}

	@Override
	public String toString() {
		// couponStatus and templateID are not included in this text, so two records that differ
		// only in those fields print alike.
		return "PayCoupon [couponID=" + couponID + ", couponURL=" + couponURL + ", couponName=" + couponName
				+ ", memPhone=" + memPhone + ", couponCode=" + couponCode + ", couponStartDate=" + couponStartDate
				+ ", couponEndDate=" + couponEndDate + ", couponOrigAmount=" + couponOrigAmount + ", couponCurrAmount="
				+ couponCurrAmount + ", memberID=" + memberID + ", fetchType=" + fetchType + "]";
	}
	
}
