package com.ralvelix.shop.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member row of the member lists (memID, userName, cellPhone, point as the server sends them).
 * Parcelable, since the member picker hands the chosen members back as "selectMember".
 */
public class Member implements Parcelable {
	private String memID;
	private String userName;
	private String cellPhone;
	private String point;

	public String getMemID() {
		return memID;
	}

	public String getUserName() {
		return userName;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public String getPoint() {
		return point;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(memID);
		dest.writeString(userName);
		dest.writeString(cellPhone);
		dest.writeString(point);
	}

	public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
		@Override
		public Member createFromParcel(Parcel source) {
			Member member = new Member();
			member.memID = source.readString();
			member.userName = source.readString();
			member.cellPhone = source.readString();
			member.point = source.readString();
			return member;
		}

		@Override
		public Member[] newArray(int size) {
			return new Member[size];
		}
	};
}
