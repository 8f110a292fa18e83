package com.ralvelix.shop.model;

/**
 * A coupon the merchant can give (list of queryMerSendCoupon.do): the couponID, couponName and
 * couponCode of Voucher1 plus its face amount.
 */
public class Voucher extends Voucher1 {
	private String amount;
	private String tv_id;

	public String getAmount() {
		return amount;
	}
	public String getTv_id() {
		return tv_id;
	}
}
