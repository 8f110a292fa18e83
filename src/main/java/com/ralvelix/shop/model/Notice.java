package com.ralvelix.shop.model;

/**
 * One image of the shop notice as the server lists it: its address and its place in the order.
 */
public class Notice {
	
	private String imgUrl;
	private String urlOrder;
	
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getUrlOrder() {
		return urlOrder;
	}
	public void setUrlOrder(String urlOrder) {
		this.urlOrder = urlOrder;
	}
	
	
}
