/*
 * Holds process-wide state for the app: login info and result, a shared activity list, static
 * flags and the disk cache path. onCreate builds the list, publishes this instance through
 * getInstance and resolves the cache path, so callers should read these only after onCreate has
 * run.
 */
package com.ralvelix.shop;

import android.app.Activity;
import android.app.Application;

import com.ralvelix.shop.model.LoginResult;
import com.talmevan.bean.LoginInfo;
import com.talmevan.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

public class HRTApplication extends Application {
	/**
	 * These statics belong to the class, not an instance, so they stay shared across the instance
	 * swap in onCreate.
	 */
	public static boolean isLoginSuccess = false;
	public static String cache_root_path = "";
	public static int  real_total=0;
	public List<Activity> activies;
	/**
	 * These are per-instance, so values set through getInstance before onCreate stay on the
	 * replaced object and are lost afterward.
	 */
	private LoginInfo loginInfo;
	private LoginResult loginResult;

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public LoginResult getLoginResult() {
		return loginResult;
	}

	public void setLoginResult(LoginResult loginResult) {
		this.loginResult = loginResult;
	}

	/**
	 * Until onCreate runs, this holds a separately constructed object with no context; onCreate
	 * swaps in the framework-created instance.
	 */
	private static HRTApplication instance=new HRTApplication();
	public static HRTApplication getInstance(){
		return instance;
	}

	@Override
	public void onCreate() {
		// On the object used before onCreate this list is never created and stays null.
		activies = new ArrayList<Activity>();
		super.onCreate();
		instance=this;
		// Stays empty until onCreate has run.
		cache_root_path = CommonMethod.getDiskCacheDir(this, "files")
				.getAbsolutePath();
	}
}
