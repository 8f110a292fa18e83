package com.ralvelix.shop.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One coupon a member holds (couponList of queryMemCoupon.do). Handed to CouponModeActivity as a
 * Parcelable list.
 */
public class Voucher1 implements Parcelable {
	private String couponID;
	private String couponCode;
	private String couponName;
	private String currAmount;
	private String startDate;
	private String endDate;

	public Voucher1() {
	}

	protected Voucher1(Parcel in) {
		couponID = in.readString();
		couponCode = in.readString();
		couponName = in.readString();
		currAmount = in.readString();
		startDate = in.readString();
		endDate = in.readString();
	}

	public String getCouponID() {
		return couponID;
	}
	public String getCouponCode() {
		return couponCode;
	}
	public String getCouponName() {
		return couponName;
	}
	public String getCurrAmount() {
		return currAmount;
	}
	public String getStartDate() {
		return startDate;
	}
	public String getEndDate() {
		return endDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(couponID);
		dest.writeString(couponCode);
		dest.writeString(couponName);
		dest.writeString(currAmount);
		dest.writeString(startDate);
		dest.writeString(endDate);
	}

	public static final Creator<Voucher1> CREATOR = new Creator<Voucher1>() {
		@Override
		public Voucher1 createFromParcel(Parcel in) {
			return new Voucher1(in);
		}

		@Override
		public Voucher1[] newArray(int size) {
			return new Voucher1[size];
		}
	};
}
