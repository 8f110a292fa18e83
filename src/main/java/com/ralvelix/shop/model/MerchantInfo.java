package com.ralvelix.shop.model;

/**
 * The shop's information: the body of addInfo.do and the "MerchantInfo" of queryInfo.do. The
 * field names are the wire names. merchantPhoto and businessLicence are image URLs set by their
 * own uploads.
 */
public class MerchantInfo {

	private String merchantName;
	private String merchantId;
	private String contacterName;
	private String contacterPhone;
	private String qq;
	private String merchantPhoto;
	private String landmark;
	private String city;
	private String industryType;
	private String merInfoDetail;
	private String address;
	private String memRules;
	private String businessLicence;
	private String industryTypeId;

	public MerchantInfo() {
	}

	public MerchantInfo(String merchantName, String merchantId, String contacterName,
			String contacterPhone, String qq, String merchantPhoto, String landmark, String city,
			String industryType, String merInfoDetail, String address, String memRules,
			String businessLicence, String industryTypeId) {
		this.merchantName = merchantName;
		this.merchantId = merchantId;
		this.contacterName = contacterName;
		this.contacterPhone = contacterPhone;
		this.qq = qq;
		this.merchantPhoto = merchantPhoto;
		this.landmark = landmark;
		this.city = city;
		this.industryType = industryType;
		this.merInfoDetail = merInfoDetail;
		this.address = address;
		this.memRules = memRules;
		this.businessLicence = businessLicence;
		this.industryTypeId = industryTypeId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getContacterName() {
		return contacterName;
	}

	public String getContacterPhone() {
		return contacterPhone;
	}

	public String getQq() {
		return qq;
	}

	public String getMerchantPhoto() {
		return merchantPhoto;
	}

	public String getLandmark() {
		return landmark;
	}

	public String getCity() {
		return city;
	}

	public String getIndustryType() {
		return industryType;
	}

	public String getMerInfoDetail() {
		return merInfoDetail;
	}

	public String getAddress() {
		return address;
	}

	public String getMemRules() {
		return memRules;
	}

	public String getBusinessLicence() {
		return businessLicence;
	}

	public String getIndustryTypeId() {
		return industryTypeId;
	}
}
