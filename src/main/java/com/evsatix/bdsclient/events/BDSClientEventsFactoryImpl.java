/*
 * Creates events of five kinds by setting a type string and then filling the fields every kind
 * shares: app id, header metadata, user id and timestamp. Two values persist in the controller's
 * shared preferences file: a generated user id used whenever the caller passes a blank one, and
 * the wall-clock time of the last init-session creation. An end-session event with no positive
 * duration computes its duration from that stored time, so init-session should be created first in
 * the same install.
 */
package com.evsatix.bdsclient.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evsatix.bdsclient.controller.BDSClientController;

import org.json.JSONObject;

public class BDSClientEventsFactoryImpl implements BDSClientEventsFactory {
    /**
     * Keys inside the preferences file named by BDSClientController.PREFS_NAME, read and written
     * by every instance through that file.
     */
    private static final String PREFS_USER_ID = "com.evsatix.bds.prefs.userid";
    private static final String PREFS_INIT_TIMESTAMP = "com.evsatix.bds.prefs.timestamp";
    BDSClientController controller;

    public BDSClientEventsFactoryImpl(BDSClientController controller) {
        this.controller = controller;
    }

    @Override
    public BDSClientEvent createInitSessionEvent(String userId, long timestamp, JSONObject customData) {
        BDSClientEvent event = new BDSClientEvent();
        event.type = "init_session";
        // Records the current clock, not the timestamp argument, as the session start.
        storeInitialTimestamp();
        return buildCommonFields(event, userId, timestamp, customData);
    }

    @Override
    public BDSClientEvent createEndSessionEvent(String userId, long sessionDuration, long timestamp,
                                                JSONObject customData) {
        BDSClientEvent event = new BDSClientEvent();
        event.type = "end_session";
        // Example: a duration of 0 or -1 with a start stored 90000 ms ago gives 90000; a positive
        // value is kept as passed.
        if (sessionDuration > 0)
            event.sessionDuration = sessionDuration;
        else
            event.sessionDuration = System.currentTimeMillis() - getInitialTimestamp();
        return buildCommonFields(event, userId, timestamp, customData);
    }

    @Override
    public BDSClientEvent createPurchaseEvent(String userId, long timestamp, JSONObject customData) {
        BDSClientEvent event = new BDSClientEvent();
        event.type = "purchase";
        return buildCommonFields(event, userId, timestamp, customData);
    }

    @Override
    public BDSClientEvent createConnectionErrorEvent(String userId, long timestamp, JSONObject customData) {
        BDSClientEvent event = new BDSClientEvent();
        event.type = "connection_error";
        return buildCommonFields(event, userId, timestamp, customData);
    }

    @Override
    public BDSClientEvent createCustomEvent(String eventId, String userId, long timestamp, JSONObject customData) {
        BDSClientEvent event = new BDSClientEvent();
        event.type = eventId;
        return buildCommonFields(event, userId, timestamp, customData);
    }

    private BDSClientEvent buildCommonFields(BDSClientEvent event, String userId, long timestamp,
                                             JSONObject customData) {
        event.appId = controller.getAppId();
        // Null, empty or whitespace-only ids are replaced by the stored generated id, so anonymous
        // events from one install share one id.
        event.userId = (userId == null || userId.trim().equals("")) ? generateId() : userId;
        // A timestamp of 0 or less means now.
        event.timestamp = (timestamp > 0) ? timestamp : System.currentTimeMillis();
        event.header = controller.getHeaderMetadata();
        event.customData = customData;
        return event;
    }

    /**
     * Derives an id once, from the absolute hash of the device's ANDROID_ID joined with the
     * current time, stores it with a synchronous commit, and returns that stored value on every
     * later call.
     */
    private String generateId() {
        SharedPreferences prefs = controller.getContext().getSharedPreferences(
                BDSClientController.PREFS_NAME,
                Context.MODE_PRIVATE);
        String savedId = prefs.getString(PREFS_USER_ID, null);
        if (savedId == null) {
            savedId = ""
                    + Math.abs((Settings.Secure.getString(controller.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID)
                    + "" + System.currentTimeMillis()).hashCode());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_USER_ID, savedId);
            editor.commit();
        }
        return savedId;
    }

    /**
     * Stores in a shared preference the initial timestamp for further calculation in the duration of the session
     */
    private void storeInitialTimestamp() {
        SharedPreferences prefs = controller.getContext().getSharedPreferences(
                BDSClientController.PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_INIT_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
    }

    private long getInitialTimestamp() {
        SharedPreferences prefs = controller.getContext().getSharedPreferences(
                BDSClientController.PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns 0 when no init-session event has been created since the preferences were
        // cleared.
        return prefs.getLong(PREFS_INIT_TIMESTAMP, 0);
    }
}
