package com.ralvelix.shop.model;

import java.util.ArrayList;

/**
 * The reply of queryMemCoupon.do: the member's data before a consumption and the coupons the
 * member can use.
 */
public class ConsumeEntity {
	private String status;
	private String alias;
	private String historyPoint;
	private String date;
	private String level;
	private String cellphone;
	private String summoney;
	private String payment;
	public String point;
	public String pointAmountPercent;
	private ArrayList<Voucher1> couponList;

	public String getStatus() {
		return status;
	}
	public String getAlias() {
		return alias;
	}
	public String getHistoryPoint() {
		return historyPoint;
	}
	public String getDate() {
		return date;
	}
	public String getLevel() {
		return level;
	}
	public String getCellphone() {
		return cellphone;
	}
	public String getSummoney() {
		return summoney;
	}
	public String getPayment() {
		return payment;
	}
	public String getPoint() {
		return point;
	}
	public ArrayList<Voucher1> getCouponList() {
		return couponList;
	}
}
