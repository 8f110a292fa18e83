package com.ralvelix.shop.model;

/**
 * Two String fields, both null until set, with no other logic.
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
