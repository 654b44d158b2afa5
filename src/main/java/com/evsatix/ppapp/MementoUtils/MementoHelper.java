/*
 * Singleton that turns app events into calls on RalrinexEventController. init stores the Context,
 * reads the device's ANDROID_ID and initializes the controller, and every send method returns
 * without sending until that has happened. Session start and end events are keyed by the device
 * ID, with the msisdn as a JSON parameter. Registration, validation, notification and Twitter
 * action events are sent as named custom events keyed by user ID, with their arguments packed into
 * a JSONObject.
 */
package com.evsatix.ppapp.MementoUtils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.ralrinex.org.events.RalrinexEventController;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoHelper implements IMementoUtils {

    /**
     * Set only by init; four send methods also require it to be non-null, while the
     * account-validation and notification methods check only isInitialized.
     */
    private Context context;
    /**
     * Created eagerly when the class loads, so getInstance always returns the same object, which
     * stays unusable until init runs.
     */
    private static MementoHelper ourInstance = new MementoHelper();
    private final static String TAG = "Memento Utils";
    private boolean isInitialized = false;
    private static final String USER = "YOUR_MEMENTO_USER";
    private static final String PASS_PRO = "YOUR_MEMENTO_PASS_PRO";
    private static final String PASS_PRE = "YOUR_MEMENTO_PASS_PRE";

    /**
     * Settings.Secure.ANDROID_ID read in init; when null or empty, session events are sent with a
     * null id.
     */
    private String deviceID;

    public static MementoHelper getInstance() {
        return ourInstance;
    }

    private MementoHelper() {

    }

    @Override
    public void init(Context context) {
        this.context = context;
        Log.d(TAG, "mementoSetup -> context: " + context.toString() + " ENVIRONMENT: 2 USER: " + USER);
        // The flag is set before the device ID is read and the controller set up, and nothing in
        // this class resets it.
        isInitialized = true;

        deviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        RalrinexEventController.init(0, 0L);
    }


    @Override
    public void sendStartSessionEvent(String msisdn) {
        if (!isInitialized || context == null) {
            Log.e(TAG, "Trying to send event, but Memento is not initialized");
            return;
        }
        Log.d(TAG, "sendStartSessionEvent -> DeviceID: " + deviceID + " ,msisdn: " + msisdn);
        // The device ID and msisdn must both be non-empty to be attached; e.g. a null msisdn still
        // sends an init-session event, but with a null id and null params.
        if (deviceID != null && deviceID.length() > 0 && msisdn != null && msisdn.length() > 0) {
            final JSONObject params = new JSONObject();
            try {
                params.put("msisdn", msisdn);
                Log.d(TAG, "sendStartSessionEvent -> JSON params: " + params.toString());
            } catch (JSONException e) {
                // A failed put only prints the trace; the event below is still sent with whatever
                // the params hold.
                e.printStackTrace();
            }
            RalrinexEventController.getInstance().generateInitSessionEvent(deviceID, 0L, params);
        } else {
            RalrinexEventController.getInstance().generateInitSessionEvent(null, 0L, null);
        }
    }

    @Override
    public void sendCloseSessionEvent(String msisdn) {
        if (!isInitialized || context == null) {
            Log.e(TAG, "Trying to send event, but Memento is not initialized");
            return;
        }
        Log.d(TAG, "sendCloseSessionEvent -> UUID: " + deviceID + " ,msisdn: " + msisdn);
        // Same rule as the start event: an empty device ID or msisdn sends the end-session event
        // with a null id and params.
        if (deviceID != null && deviceID.length() > 0 && msisdn != null && msisdn.length() > 0) {
            final JSONObject params = new JSONObject();
            try {
                params.put("msisdn", msisdn);
                Log.d(TAG, "sendCloseSessionEvent-> JSON params: " + params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RalrinexEventController.getInstance().generateEndSessionEvent(deviceID, 0L, 0L, params);
        } else {
            RalrinexEventController.getInstance().generateEndSessionEvent(null, 0L, 0L, null);
        }
    }

    @Override
    public void sendUserRegisterEvent(String userID, String msisdn) {
        // Unlike the session events, msisdn is not checked; JSONObject.put with a null value
        // removes the key, so a null msisdn yields empty params.
        if (!isInitialized || context == null) return;
        Log.d(TAG, "sendUserRegisterEvent -> UserId: " + userID + " ,msisdn: " + msisdn);
        final JSONObject params = new JSONObject();
        try {
            params.put("msisdn", msisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RalrinexEventController.getInstance().generateCustomEvent("userRegister", userID, 0L, params);
    }

    @Override
    public void sendAccountValidationEvent(String userID, String msisdn) {
        if (!isInitialized) return;
        Log.d(TAG, "sendAccountValidationEvent -> UserId: " + userID + " ,msisdn: " + msisdn);
        final JSONObject params = new JSONObject();
        try {
            params.put("msisdn", msisdn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RalrinexEventController.getInstance().generateCustomEvent("accountValidation", userID, 0L, params);
    }

    @Override
    public void sendNotificationReceivedEvent(String userID, String msisdn, String receivedAt, String actionID, String campaignID, String actionType, String content) {
        if (!isInitialized) return;
        Log.d(TAG, "sendNotificationReceivedEvent -> UserId: " + userID + " ,msisdn: " + msisdn);
        // Each argument becomes one field under its own name, and null arguments are simply absent
        // from the JSON.
        final JSONObject params = new JSONObject();
        try {
            params.put("msisdn", msisdn);
            params.put("receivedAt", receivedAt);
            params.put("actionID", actionID);
            params.put("campaignID", campaignID);
            params.put("actionType", actionType);
            params.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RalrinexEventController.getInstance().generateCustomEvent("notificationReceived", userID, 0L, params);
    }

    @Override
    public void sendTwitterActionSentEvent(String userID, String msisdn, String actionID, String campaignID, String sentAt, long sentTweetID, String userName, String twAccount, String messageText) {
        if (!isInitialized || context == null) return;
        Log.d(TAG, "sendTwitterActionSentEvent -> UserId: " + userID + " ,msisdn: " + msisdn + " ,userName: " + userName + " ,twAccount: " + twAccount + " ,messageText: " + messageText);
        final JSONObject params = new JSONObject();
        try {
            params.put("msisdn", msisdn);
            params.put("actionID", actionID);
            params.put("campaignID", campaignID);
            params.put("sentAt", sentAt);
            // The tweet ID is stored as a JSON number, the other fields as strings.
            params.put("sentTweetID", sentTweetID);
            params.put("userName", userName);
            params.put("twAccount", twAccount);
            params.put("messageText", messageText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent under the custom event name twitterActionSent and keyed by userID, like the other
        // custom events.
        RalrinexEventController.getInstance().generateCustomEvent("twitterActionSent", userID, 0L, params);
    }
}
