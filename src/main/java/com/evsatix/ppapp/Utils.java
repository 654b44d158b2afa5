/*
 * Static helpers: string and phone checks, emulator detection from Build.PRODUCT, an MD5 hex
 * digest, and two boolean flags kept in the "app_settings" SharedPreferences. Both flags read as
 * true until a value has been stored.
 */
package com.evsatix.ppapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static final String FIRST_TIME = "firstTime";

    public static boolean isValidString(String sequence) {
        // Rejects null, "" and the literal text "null"; whitespace-only strings still pass.
        return sequence != null && !sequence.equals("") && !sequence.equals("null");
    }

    public static boolean isValidPhone(String phone) {
        // A number must be a valid string and also pass the platform's global phone number format
        // check.
        return isValidString(phone) && PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }

    public static boolean isEmulator(){
      // Only these exact product names count as emulators; any other Build.PRODUCT value returns
      // false.
      return "google_sdk".equals(Build.PRODUCT)
        || "sdk".equals(Build.PRODUCT)
        || "sdk_x86".equals(Build.PRODUCT)
        || "vbox86p".equals(Build.PRODUCT)
        || "vbox86tp".equals(Build.PRODUCT);
}

    public static String getMd5Hash(String fileContent) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it.
            messageDigest.update(fileContent.getBytes());
            byte[] messageDigestMD5 = messageDigest.digest();

            // Signum 1 keeps the value positive, so no minus sign appears. toString(16) drops
            // leading zeros: a digest whose first byte is 0x0a gives 31 characters before padding.
            String digestHex = new BigInteger(1, messageDigestMD5).toString(16);
            // Needed to pad in case the hash has some leading zero.
            while (digestHex.length() < 32) {
              digestHex = "0" + digestHex;
            }
            return digestHex;
        } catch (NoSuchAlgorithmException exception) {
            Log.e("MD5", exception.getLocalizedMessage());
        }
        // Reached only when MD5 is unavailable.
        return null;
    }

    /**************************************
     * General App Settings
     **************************************/
    public static final String AUTO_RETWEET = "autoRetweet";

    public static void storeAutoRetweetEnabled(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AUTO_RETWEET, value);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        editor.apply();
        Log.d("AUTORT", "Auto retweet value: " + value);
    }

    public static boolean isAutoRetweetEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to true when the key was never stored.
        return settings.getBoolean(AUTO_RETWEET, true);
    }

    public static void saveFirstTimeAccess(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_TIME, value);
        editor.apply();
        Log.d("FIRSTTIME", "First time value: " + value);
    }

    public static boolean isFirstTimeAccess(Context context) {
        SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Defaults to true, so the first read before any save reports a first-time access.
        return settings.getBoolean(FIRST_TIME, true);
    }
}
