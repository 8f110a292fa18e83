/*
 * Carries coupon totals counted by category, by amount and by coupon count, along with paging
 * values, a merchant coupon code, a status, tv_id and a message. All of these are Strings that
 * stay null until set. The class only stores and returns them: no total is derived from another,
 * and page and hasNextPage are text, so each caller applies its own rule when reading them.
 */
package com.ralvelix.shop.model;

public class GroupInfo {
	
	//已领取总数（折扣券类型）
	private String categoryAllCount;
	//已领取总数（按优惠券金额类型）
	private String recipientsAllCount;
	//已核销总数（按优惠券金额类型）
	private String hasUseAllCount;
	//页数
	private String page;
	//是否有下一页
	private String hasNextPage;
	//商户优惠券编号
	private String couponCode;
	//已领取总数（按优惠券个数类型）
	private String recipientsCount;
	//已核销总数（按优惠券个数类型）
	private String hasUseCount;
	//状态
	private String status;
	//会员卡ID
	private String tv_id;
	//消息
	private String message;
	
	public String getTv_id() {
		return tv_id;
	}
	public void setTv_id(String tv_id) {
		this.tv_id = tv_id;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getCategoryAllCount() {
		return categoryAllCount;
	}
	public void setCategoryAllCount(String categoryAllCount) {
		this.categoryAllCount = categoryAllCount;
	}
	public String getRecipientsAllCount() {
		return recipientsAllCount;
	}
	public void setRecipientsAllCount(String recipientsAllCount) {
		this.recipientsAllCount = recipientsAllCount;
	}
	public String getHasUseAllCount() {
		return hasUseAllCount;
	}
	public void setHasUseAllCount(String hasUseAllCount) {
		this.hasUseAllCount = hasUseAllCount;
	}
	/**
	 * page is text, so moving to the next page means parsing it first: Integer.parseInt("1") gives
	 * 1, adding 1 gives 2, and setPage(String.valueOf(2)) stores "2".
	 */
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public String getHasNextPage() {
		return hasNextPage;
	}
	public void setHasNextPage(String hasNextPage) {
		this.hasNextPage = hasNextPage;
	}
	public String getCouponCode() {
		return couponCode;
	}
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}
	public String getRecipientsCount() {
		return recipientsCount;
	}
	public void setRecipientsCount(String recipientsCount) {
		this.recipientsCount = recipientsCount;
	}
	public String getHasUseCount() {
		return hasUseCount;
	}
	public void setHasUseCount(String hasUseCount) {
		this.hasUseCount = hasUseCount;
	}
	
	@Override
	public String toString() {
		// Lists all eleven fields in the order they are declared. A field that was never set
		// prints as null.
		return "GroupInfo [categoryAllCount=" + categoryAllCount + ", recipientsAllCount=" + recipientsAllCount
				+ ", hasUseAllCount=" + hasUseAllCount + ", page=" + page + ", hasNextPage=" + hasNextPage
				+ ", couponCode=" + couponCode + ", recipientsCount=" + recipientsCount + ", hasUseCount=" + hasUseCount
				+ ", status=" + status + ", tv_id=" + tv_id + ", message=" + message + "]";
	}
	
	
}
