/*
 * Keeps one process-wide holder for the WebView cookie manager, a login-complete flag and the most
 * recent WebView. createInstance must run before getInstance, or getInstance logs an error and
 * returns null. Building the instance turns cookie acceptance on and removes all stored cookies,
 * so each process starts with an empty cookie session.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class CookieJar
{
	
	private boolean 			mLoginComplete = false;
	public boolean 				mUserQuit = false;
	private CookieSyncManager 	mCookieSyncManager;
	private CookieManager 		mCookieManager;
	private WebView 			mWebView;
	
	private static CookieJar instance = null;
	
	private CookieJar(Context context)
	{
		mCookieSyncManager = CookieSyncManager.createInstance(context);
		mCookieSyncManager.startSync();
		mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.removeAllCookie();
	}
	
	public CookieManager getCookieManager()
	{
		return mCookieManager;
	}
	
	public boolean isLoginComplete()
	{
		return mLoginComplete;
	}
	
	public void setLoginComplete()
	{
		mLoginComplete = true;
	}
	
	public void clearLoginComplete()
	{
		mLoginComplete = false;
	}
	
	public WebView createWebView(Context context)
	{
		// Replaces any earlier WebView, so getWebView returns only the latest one.
		mWebView = new WebView(context);
		return mWebView;
	}
	
	public WebView getWebView()
	{
		return mWebView;
	}
	
	public static void createInstance(Context context)
	{
		// Later calls keep the first instance and ignore their context.
		if(instance == null)
			instance = new CookieJar(context);
	}
	
	public static CookieJar getInstance()
	{
		if(instance == null)
		{
			Log.e("4t2", "Must create the cookie jar before accessing it");
		}
		
		return instance;
	}
}
