/*
 * Holds one member's data for a merchant: pay amount, name, phone, merchant number, member number,
 * total consumption, memID and tv_id. Each is a String left null until set. memID and memberID are
 * two separate fields, and nothing here links them.
 */
package com.ralvelix.shop.model;

public class Members {
	//payAmount	String	支付金额
	//userName	String	会员姓名
	//cellPhone	String	会员手机号
	//merchantID	String	商户号
	//memberID	String	会员号
	//allconsume	String	会员总消费
	private String memID;
	private String payAmount;
	private String userName;
	private String cellPhone;
	private String merchantID;
	private String memberID;
	private String allconsume;
	private String tv_id;
	
	public String getMemID() {
		return memID;
	}
	public void setMemID(String memID) {
		this.memID = memID;
	}
	public String getPayAmount() {
		return payAmount;
	}
	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public String getMerchantID() {
		return merchantID;
	}
	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}
	public String getMemberID() {
		return memberID;
	}
	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}
	/**
	 * allconsume is text, so adding a payAmount to it means parsing both first: "10.5" and "2"
	 * give 12.5, whereas joining them as Strings gives "10.52".
	 */
	public String getAllconsume() {
		return allconsume;
	}
	public void setAllconsume(String allconsume) {
		this.allconsume = allconsume;
	}
	public String getTv_id() {
		return tv_id;
	}
	public void setTv_id(String tv_id) {
		this.tv_id = tv_id;
	}
	@Override
	public String toString() {
		// memID is the one field that does not appear in this text.
		return "Members [payAmount=" + payAmount + ", userName=" + userName + ", cellPhone=" + cellPhone
				+ ", merchantID=" + merchantID + ", memberID=" + memberID + ", allconsume=" + allconsume + ", tv_id="
				+ tv_id + "]";
	}
	
	
}
