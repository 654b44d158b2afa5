package com.ralrinex.org;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

/**
 * Checks shared by the SDK calls: non-blank values, e-mail addresses and the network state.
 */
public class Utils {

	/**
	 * Whitespace-only input counts as blank: "  " is rejected and " a" is accepted.
	 */
	public static boolean isValidString(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static boolean isValidEmail(String email) {
		return isValidString(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the device has a connected network; unlike a toast-showing check it stays silent.
	 */
	public static boolean isOnlineNoToast(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, and that counts as offline.
		return info != null && info.isConnected();
	}
}
