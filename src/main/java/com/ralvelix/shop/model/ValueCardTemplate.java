/*
 * Holds one value card template: cardID, mid, name, image URL, code, type, description, creation
 * date, publish type, sold count, and defaultAmt, the declared amount. All eleven fields are
 * Strings kept without parsing and null until set. toString prints every one of them in the order
 * they are declared, with defaultAmt last.
 */
package com.ralvelix.shop.model;

public class ValueCardTemplate {

	//会员卡模板ID
	private String cardID;
	private String mid;
	private String cardName;
	private String cardImgUrl;
	private String cardCode;
	private String cardType;
	private String cardDescription;
	private String createDate;
	private String cardPublishtype;
	private String soldCount;
	//声明金额
	private String defaultAmt;
	
	/**
	 * defaultAmt is text, so to use it as money it must be parsed: new BigDecimal("100.00") keeps
	 * 100.00 exactly, while a double can round some decimal values.
	 */
	public String getDefaultAmt() {
		return defaultAmt;
	}
	public void setDefaultAmt(String defaultAmt) {
		this.defaultAmt = defaultAmt;
	}
	public String getCardID() {
		return cardID;
	}
	public void setCardID(String cardID) {
		this.cardID = cardID;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getCardName() {
		return cardName;
	}
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	public String getCardImgUrl() {
		return cardImgUrl;
	}
	public void setCardImgUrl(String cardImgUrl) {
		this.cardImgUrl = cardImgUrl;
	}
	public String getCardCode() {
		return cardCode;
	}
	public void setCardCode(String cardCode) {
		this.cardCode = cardCode;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getCardDescription() {
		return cardDescription;
	}
	public void setCardDescription(String cardDescription) {
		this.cardDescription = cardDescription;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getCardPublishtype() {
		return cardPublishtype;
	}
	public void setCardPublishtype(String cardPublishtype) {
		this.cardPublishtype = cardPublishtype;
	}
	/**
	 * soldCount is text, so incrementing it means parsing: "9" becomes 9, plus 1 gives 10, stored
	 * as "10". Compared as Strings, "10" would sort before "9".
	 */
	public String getSoldCount() {
		return soldCount;
	}
	public void setSoldCount(String soldCount) {
		this.soldCount = soldCount;
	}
	
	@Override
	public String toString() {
		return "ValueCardTemplate [cardID=" + cardID + ", mid=" + mid + ", cardName=" + cardName + ", cardImgUrl="
				+ cardImgUrl + ", cardCode=" + cardCode + ", cardType=" + cardType + ", cardDescription="
				+ cardDescription + ", createDate=" + createDate + ", cardPublishtype=" + cardPublishtype
				+ ", soldCount=" + soldCount + ", defaultAmt=" + defaultAmt + "]";
	}
	
}
