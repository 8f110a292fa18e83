/*
 * Holds one discount coupon template as plain String properties: its identity and merchant, name
 * and image, original and discounted amounts, received and remaining counts, start and end dates,
 * and values for expiry, status, type and limits. Every value is kept as text, whether it is an
 * amount, a count or a date, and none is parsed or checked, so callers convert and validate. Each
 * field stays null until its setter runs. toString joins most of the fields into one line.
 */
package com.ralvelix.shop.model;

public class CouponTemplate {

	//折扣券模板ID
	private String couponID;
	
	//商户ID
	private String merchantID;
	//折扣券名称
	private String couponName;
	
	//折扣券图片URL
	private String couponURL;
	
	//折扣券原始金额
	private String couponOrigAmount;
	//折扣券折后金额
	private String couponCurrAmount;
	//折扣券折上折上限
	private String islimit;
	//已领取数
	private String alreadySoldCount;
	//剩余数（可领取数）
	private String remainCount;
	//折扣券起始日期
	private String couponStartDate;
	//折扣券结束日期
	private String couponEndDate;
	
	//是否过期
	private String isAlreadyExpire;

	//折扣券状态
	private String status;
	//折扣券类型
	private String couponType;
	//折扣券限制领取数量
	private String isLimitGiveoutcount;
	
	//模板ID
	private String templateID;

	/**
	 * templateID is stored apart from couponID; nothing in this class sets one from the other or
	 * checks that they agree.
	 */
	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getIsLimitGiveoutcount() {
		return isLimitGiveoutcount;
	}

	public void setIsLimitGiveoutcount(String isLimitGiveoutcount) {
		this.isLimitGiveoutcount = isLimitGiveoutcount;
	}

	public String getCouponType() {
		return couponType;
	}

	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCouponID() {
		return couponID;
	}

	public void setCouponID(String couponID) {
		this.couponID = couponID;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getCouponURL() {
		return couponURL;
	}

	public void setCouponURL(String couponURL) {
		this.couponURL = couponURL;
	}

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

	public String getAlreadySoldCount() {
		return alreadySoldCount;
	}

	public void setAlreadySoldCount(String alreadySoldCount) {
		this.alreadySoldCount = alreadySoldCount;
	}

	/**
	 * The counts are text, so comparing them as Strings orders them by character:
	 * "9".compareTo("10") is positive, which puts 9 after 10. Parse both values before comparing
	 * or adding them.
	 */
	public String getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(String remainCount) {
		this.remainCount = remainCount;
	}

	public String getCouponStartDate() {
		return couponStartDate;
	}

	public void setCouponStartDate(String couponStartDate) {
		this.couponStartDate = couponStartDate;
	}

	/**
	 * Start and end dates are kept exactly as given, and nothing checks that the end date comes
	 * after the start date.
	 */
	public String getCouponEndDate() {
		return couponEndDate;
	}

	public void setCouponEndDate(String couponEndDate) {
		this.couponEndDate = couponEndDate;
	}

	/**
	 * isAlreadyExpire is a stored value, not worked out from couponEndDate, so it changes only
	 * when its setter is called.
	 */
	public String getIsAlreadyExpire() {
		return isAlreadyExpire;
	}

	public void setIsAlreadyExpire(String isAlreadyExpire) {
		this.isAlreadyExpire = isAlreadyExpire;
	}

	public String getIslimit() {
		return islimit;
	}

	public void setIslimit(String islimit) {
		this.islimit = islimit;
	}

	@Override
	public String toString() {
		// The text names fourteen of the sixteen fields; templateID and islimit are not included,
		// so two templates that differ only in those fields print alike.
		return "CouponTemplate [couponID=" + couponID + ", merchantID=" + merchantID + ", couponName=" + couponName
				+ ", couponURL=" + couponURL + ", couponOrigAmount=" + couponOrigAmount + ", couponCurrAmount="
				+ couponCurrAmount + ", alreadySoldCount=" + alreadySoldCount + ", remainCount=" + remainCount
				+ ", couponStartDate=" + couponStartDate + ", couponEndDate=" + couponEndDate + ", isAlreadyExpire="
				+ isAlreadyExpire + ", status=" + status + ", couponType=" + couponType + ", isLimitGiveoutcount="
				+ isLimitGiveoutcount + "]";
	}
	
}
