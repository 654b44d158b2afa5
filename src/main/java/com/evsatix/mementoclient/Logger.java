/*
 * Wraps android.util.Log with one fixed tag; each of the five level methods writes only while
 * MementoClient.isDegugEnabled() returns true, so nothing at any level is logged otherwise.
 */
package com.evsatix.mementoclient;

import android.util.Log;

public class Logger {

	private static final String TAG = "MementoClient";
	
	public static void d(String message) {
		if (MementoClient.isDegugEnabled()){
			Log.d(TAG, message);
		}
	}
	
	public static void e(String message) {
		if (MementoClient.isDegugEnabled()){
			Log.e(TAG, message);
		}
	}
	
	public static void v(String message) {
		if (MementoClient.isDegugEnabled()){
			Log.v(TAG, message);
		}
	}
	
	public static void w(String message) {
		if (MementoClient.isDegugEnabled()){
			Log.w(TAG, message);
		}
	}
	
	public static void i(String message) {
		if (MementoClient.isDegugEnabled()){
			Log.i(TAG, message);
		}
	}
}
