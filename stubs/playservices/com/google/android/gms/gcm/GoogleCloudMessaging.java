/*
 * Stand-in for Google Cloud Messaging (a device service): register() hands out a registration id
 * made from the sender ids and this device's id, without a GCM server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * This makes no network call, unlike the real, blocking register().
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "APA91-" + String.join("-", senderIds) + "-" + device + "-" + context.getPackageName();
    }
}
