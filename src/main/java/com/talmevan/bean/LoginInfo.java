package com.talmevan.bean;

/**
 * The reconciliation login, held by HRTApplication. Nothing fills it yet.
 */
public class LoginInfo {

	public LoginInfo() {
		super();
	}
}
