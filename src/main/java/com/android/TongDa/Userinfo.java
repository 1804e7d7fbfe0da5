/*
 * Application-wide holder for the signed-in user's session values. This class only writes the
 * fields, through its Set methods, and never reads them back.
 */
package com.android.TongDa;

import android.app.Application;

/**
 * The application object: holds the signed-in user's values, set by login, loginprogress and
 * messageview.
 */
public class Userinfo extends Application {
	/**
	 * Each String field stays null, and messageView stays 0, until its setter is called; setters
	 * store the value as given, without checks.
	 */
	private String uid;
	private String psession;
	private String oaUrl;
	private String login_func_str;
	private String user_name;
	private String web_version;
	private String app_title;
	private int messageView;
	private String secure_key;

	public void SetUid(String uid) {
		this.uid = uid;
	}

	public void SetPsession(String psession) {
		this.psession = psession;
	}

	public void SetOaUrl(String oaUrl) {
		this.oaUrl = oaUrl;
	}

	public void Setlogin_func_str(String login_func_str) {
		this.login_func_str = login_func_str;
	}

	public void SetUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void SetWeb_version(String web_version) {
		this.web_version = web_version;
	}

	public void Setapp_title(String app_title) {
		this.app_title = app_title;
	}

	public void SetMessageView(int messageView) {
		this.messageView = messageView;
	}

	public void SetSecure_Key(String secure_key) {
		this.secure_key = secure_key;
	}
}
