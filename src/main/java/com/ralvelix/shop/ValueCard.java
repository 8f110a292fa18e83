package com.ralvelix.shop;

/**
 * 会员的一张储值卡账户(myValueCard.do 返回的 cardList 中的一项)。
 * cardID 是会员卡账户ID, cardType "0" 金额卡 "1" 次卡, balance 为数字字符串。
 */
public class ValueCard {
	public String memberID;
	public String cardID;
	public String cardName;
	public String cardType;
	public String balance;
	public String templateID;
	public String cardCode;
	public String cardImgURL;
	public String memberName;
}
