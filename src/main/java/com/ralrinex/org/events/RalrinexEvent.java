package com.ralrinex.org.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.devices.RalrinexDevice;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RalrinexEvent Class
 *
 * Analytics event sent to the Ralrinex events endpoint, together with the device metadata
 * provided by {@link RalrinexDevice#getMetadata(Context)}.
 */
@Deprecated
public class RalrinexEvent implements Parcelable {

    /**
     * Log tag for the analytics calls on instance methods; the static session and purchase helpers
     * log under "RalrinexEvent" instead.
     */
    private static final String TAG = "Event";

    private String userId;
    /**
     * Custom payload. It is sent under "custom_data" only when it is non-null and non-empty, and
     * it must hold Serializable values because writeToParcel stores it in a Bundle.
     */
    private HashMap<String,Object> custom;
    private String type;
    /**
     * Milliseconds since the epoch. The value -1 means "no timestamp", and toJson then leaves the
     * "timestamp" key out.
     */
    private long timestamp;

    /**
     * Event type names sent as "type". Only the static helpers use them, and they pick them; an
     * instance keeps whatever setType gave it.
     */
    public static final String TYPE_INIT = "init_session";
    public static final String TYPE_CLOSE = "end_session";
    public static final String TYPE_IAP = "purchase";

    /**
     * Preferences file and key that carry the start-of-session time from a start event to a later
     * close event, across process restarts.
     */
    private static final String PREFS_NAME = "com.ralrinex.prefs.events";
    private static final String PREFS_INIT_TIMESTAMP = "com.ralrinex.prefs.events.timestamp";


    /**
     * Default constructor
     */
    public RalrinexEvent () {
        // Defaults to the globally configured user id, which may be null or empty; toJson then
        // falls back to the Android ID when sending.
        this.userId = Ralrinex.getUserId();
        this.type = "defaultEvent";
        this.timestamp = System.currentTimeMillis();
        this.custom = new HashMap<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is userId, timestamp, type, then the Bundle. The Parcel constructor reads
     * in the same order and must be changed with it, or fields are read into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeLong(this.timestamp);
        dest.writeString(this.type);

        // The map is wrapped in a Bundle as a Serializable, so every value in it must be
        // Serializable or writing the parcel fails.
        Bundle b = new Bundle();
        b.putSerializable("map", this.custom);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<RalrinexEvent> CREATOR
            = new Parcelable.Creator<RalrinexEvent>() {

        @Override
        public RalrinexEvent createFromParcel(Parcel source) {
            return new RalrinexEvent(source);
        }

        @Override
        public RalrinexEvent[] newArray(int size) {
            return new RalrinexEvent[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel wrote them. If the Bundle holds no "map"
     * entry, custom becomes null.
     */
    public RalrinexEvent (Parcel source) {
        this.userId = source.readString();
        this.timestamp = source.readLong();
        this.type = source.readString();
        // The unchecked cast relies on writeToParcel having stored a HashMap under "map". The
        // app's class loader finds app-defined values in it.
        this.custom = (HashMap<String, Object>) source.readBundle(RalrinexEvent.class.getClassLoader()).get("map");
    }

    /**
     * Custom constructor
     *
     * @param id Client id
     * @param type Event name
     * @param timestamp Event timestamp
     * @param customInfo Custom object payload
     */
    public RalrinexEvent (String id, String type, long timestamp, HashMap<String,Object> customInfo) {
        this.userId = id;
        this.type = type;
        this.custom = customInfo;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("RalrinexEvent [timestamp=");
        builder.append(timestamp);
        builder.append(", ");
        // Null fields are left out of the text entirely rather than printed as "null".
        builder.append(userId != null ? "userId=" + userId + ", " : "");
        builder.append(type != null ? "type=" + type + ", " : "");
        builder.append(custom != null ? "custom=" + custom : "");
        builder.append("]");
        return builder.toString();
    }

    /**
     * Sets the user Id if app has defined a custom user id
     *
     * @param uid User id
     */
    public void setUserId(String uid) {
        this.userId = uid;
    }

    /**
     * Gets the Id of the user generating the event
     *
     * @return User id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the Timestamp of the Event
     *
     * @return Event timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets a user defined event timestamp
     *
     * @param timestamp Event timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Event type
     *
     * @return Event type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets a user defined event type
     *
     * A String that identifies the event E.g., Init_session.
     *
     * @param type Event type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Payload of custom event information.
     *
     * @return  Custom payload information
     */
    public HashMap<String,Object> getCustomInfo() {
        return custom;
    }


    /**
     * Data structure used for custom event information
     *
     * Custom event data can store custom metadata related to the event.
     * It is sent under the "custom_data" key.
     *
     * @param payload Custom payload information
     */
    public void setCustomInfo(HashMap<String,Object> payload) {
        this.custom = payload;
    }


    /**
     * Uses the same four fields as equals, so equal events always hash alike. The timestamp is
     * folded from 64 to 32 bits by XOR-ing its high half into its low half.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((custom == null) ? 0 : custom.hashCode());
        result = prime * result + (int) (timestamp ^ (timestamp >>>32));
        result = prime * result + ((type != null) ? type.hashCode() : 0);
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RalrinexEvent other = (RalrinexEvent) obj;
        if (custom == null) {
            if (other.custom != null)
                return false;
        } else if (!custom.equals(other.custom))
            return false;
        // Timestamp and userId are checked together; when either differs the method falls through
        // to return false.
        if (timestamp == other.timestamp
                && (userId == null ? other.userId == null : userId.equals(other.userId))) {
            if (type == null) {
                if (other.type != null)
                    return false;
            } else if (!type.equals(other.type))
                return false;
            return true;
        }
        return false;
    }


    /**
     * Creates a JSONObject with the information of the event filled.
     *
     * @param ctx Context used to read the device metadata
     * @return Event as JSON, or null if it could not be converted
     */
    private JSONObject toJson(Context ctx) {

        Map<String, Object> jsonMap = new HashMap<String, Object>();
        Map<String, Object> customMap = new HashMap<>();

        String uid = null;
        // An empty string counts as unset, the same as null, so the Android ID is sent in both
        // cases.
        if (this.userId != null && !this.userId.equals("")) {
            uid = this.userId;
            jsonMap.put("userId", uid);
        } else {
            // The Android ID is read at send time, so an event without a user id is attributed to
            // whatever device sends it.
            uid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            jsonMap.put("userId", uid);
        }

        if (this.type != null && !this.type.equals("")) {
            jsonMap.put("type", this.type);
        }

        // Only the exact value -1 means "no timestamp". Zero and negative values other than -1 are
        // still sent.
        if (this.timestamp != -1) {
            jsonMap.put("timestamp", this.timestamp);
        }

        // Device metadata is collected when the event is serialised, not when it was created, so a
        // parcelled or delayed event reports the sending device's state.
        customMap.put("header", RalrinexDevice.getMetadata(ctx));

        if (this.custom != null && !this.custom.isEmpty()) {
            customMap.put("custom_data", this.custom);
        }
        jsonMap.put("custom", customMap);

        // Convert to JSONObject
        Gson gson = new Gson();
        String jsonFixed = gson.toJson(jsonMap);
        JSONObject jsData = null;
        try {
            jsData = new JSONObject(jsonFixed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsData;
    }


    /**
     * Updates this event from a JSON object returned by the server. Absent keys leave fields
     * untouched. A JSON parse error is only printed, so fields set before the failing key stay
     * changed.
     */
    public void parseRestResponse(String json) {
        if (json != null) {
            JSONObject jsob;
            try {
                jsob = new JSONObject(json);
                if (jsob.has("userId")) {
                    this.setUserId((String)jsob.get("userId"));
                }
                if (jsob.has("type")) {
                    this.setType((String)jsob.get("type"));
                }
                if (jsob.has("timestamp")) {
                    // The cast needs the parsed timestamp to be a Long. A value small enough to
                    // fit an int may be parsed as an Integer, and that cast then throws at
                    // runtime.
                    this.setTimestamp((Long)jsob.get("timestamp"));
                }
                // "custom" is read back as a string and parsed by Gson into a map. An empty map
                // leaves the current payload in place instead of clearing it.
                if (jsob.has("custom")) {
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    HashMap<String, Object> customInfo = new Gson().fromJson(jsob.getString("custom"), type);
                    if (customInfo != null && !customInfo.isEmpty()) {
                        this.setCustomInfo(customInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sync save of this event to Ralrinex.
     *
     * @param ctx Activity context
     * @return Result of the request, or null if batch mode is enabled
     */
    public RalrinexResult<String> save(Context ctx) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        JSONObject map = this.toJson(ctx);
        JSONArray array = new JSONArray();
        // The endpoint expects an array even for one event, sent as the form parameter "json".
        array.put(map);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("json", array.toString()));

        // The request runs on the calling thread, so it must not be called from the main thread.
        RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
        RalrinexResult<String> response = null;

        // In batch mode the response is ignored and null is returned, so callers must handle null.
        // On success the server body is replaced by the fixed result "OK".
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Save event response: " + rawResponse.getResult());
                response = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, "Save event response: " + rawResponse.getErrorResult().toString());
                response = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }
        }

        return response;
    }

    /**
     * Async Save an event to Ralrinex. The request is asynchronous.
     *
     * To save a single event to Ralrinex use:
     *
     * RalrinexEvent.saveAsync(Context ctx, RalrinexListener)
     *
     * Where ctx is Activity context (this) and listener is an implemented {@link com.ralrinex.org.RalrinexListener}
     *
     * To save multiple events to Ralrinex, use RalrinexEvent.saveMultipleAsync();
     * See {@link RalrinexEvent#saveMultipleAsync(Context, ArrayList, RalrinexListener)}
     *
     * @param ctx Activity context
     * @param listener Implemented RalrinexListener
     */
    public void saveAsync(Context ctx, final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        JSONObject map = this.toJson(ctx);
        JSONArray array = new JSONArray();
        array.put(map);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("json", array.toString()));

        try {
            KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {

                @Override
                public void onComplete(String response) {
                    // With no listener, the callbacks skip logging as well.
                    if (listener != null) {
                        Logger.i(TAG, "save Complete. Response" + response);
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on save " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, ex.getMessage()));
            }
        }
    }

    /**
     * Async Save an event to Ralrinex
     *
     * To save a single event to Ralrinex use:
     *
     * RalrinexEvent.saveAsync(Context ctx)
     * Where ctx is Activity context (this).
     *
     * To save multiple events to Ralrinex, use RalrinexEvent.saveMultipleAsync();
     * See {@link RalrinexEvent#saveMultipleAsync(Context, ArrayList)}
     *
     * @param ctx Activity context
     */
    public void saveAsync(Context ctx) {
        this.saveAsync(ctx, null);
    }

    /**
     * Sync save multiple RalrinexEvents to Ralrinex.
     *
     * To use this call:
     *
     * RalrinexEvent:saveMultiple(Context ctx, ArrayList<RalrinexEvent> events)
     *
     * Where ctx is the Activity context and events is an ArrayList with all the RalrinexEvents
     *
     * See {@link RalrinexEvent#save(Context)}
     * See {@link RalrinexEvent#saveMultipleAsync(Context, ArrayList, RalrinexListener)}
     * See {@link RalrinexEvent#saveMultipleAsync(Context, ArrayList)}
     *
     * @param ctx Activity context
     * @param events Events to save
     * @return Result of the request, or null if batch mode is enabled
     */
    public static RalrinexResult<String> saveMultiple(Context ctx, ArrayList<RalrinexEvent> events) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        JSONArray array = new JSONArray();
        for (RalrinexEvent event : events) {
            JSONObject map = event.toJson(ctx);
            array.put(map);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("json", array.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
        RalrinexResult<String> response = null;

        // Unlike save, a success here returns the raw server result instead of a fixed "OK". In
        // batch mode the result is null.
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Save multiple events response: " + rawResponse.getResult());
                response = rawResponse;
            } else {
                Logger.e(TAG, "Save multiple events response: " + rawResponse.getErrorResult().toString());
                response = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }
        } else {
            response = null;
        }

        return response;
    }

    /**
     *
     * Async save multiple RalrinexEvents to Ralrinex.
     *
     * To use this call:
     *
     * RalrinexEvent:saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events)
     *
     * Where ctx is the Activity context and events is an ArrayList with all the RalrinexEvents
     *
     * See {@link RalrinexEvent#save(Context)}
     * See {@link RalrinexEvent#saveAsync(Context, RalrinexListener)}
     * See {@link RalrinexEvent#saveAsync(Context)}
     *
     * @param ctx Activity context
     * @param events Events to save
     * @param listener Implemented RalrinexListener
     */
    public static void saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events, final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        JSONArray array = new JSONArray();
        for (RalrinexEvent event : events) {
            JSONObject map = event.toJson(ctx);
            array.put(map);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("json", array.toString()));

        try {
            KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "save Complete. Response" + response);
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on save " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, ex.getMessage()));
            }
        }
    }

    /**
     *
     * Async save multiple RalrinexEvents to Ralrinex
     *
     * To use this call:
     *    RalrinexEvent:saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events)
     *
     * Where ctx is the Activity context and events is an ArrayList with all the RalrinexEvents
     *
     * See {@link RalrinexEvent#save(Context)}
     * See {@link RalrinexEvent#saveAsync(Context, RalrinexListener)}
     * See {@link RalrinexEvent#saveAsync(Context)}
     *
     * @param ctx  Activity context
     * @param events Events to save
     */
    public static void saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events) {
        // Same as the listener form but with a null listener, so the outcome is neither reported
        // nor logged.
        RalrinexEvent.saveMultipleAsync(ctx, events, null);
    }


    /**
     * Sends a Start session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made asynchronously.<br>
     *
     * The User Id used is {@link Ralrinex#getUserId()}, or the Android ID if none is set.<br>
     *
     * @param ctx Activity context.
     */
    public static void sendStartSessionEventAsync(Context ctx) {
        RalrinexEvent.sendStartSessionEventAsync(ctx, null, null, null);
    }

    /**
     * Sends a Start session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made asynchronously.<br>
     *
     * There are several ways to set custom info:
     *  - If no user id is given, {@link Ralrinex#getUserId()} is used, or the Android ID if none is set.
     *  - If a custom payload is desired use the {@link JSONObject}
     *  - If a listener is desired use the {@link RalrinexListener}
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Ralrinex ID of the User.
     * @param customParams Custom Json parameters to send.
     * @param listener Transaction implemented listener.
     */
    public static void sendStartSessionEventAsync(Context ctx, String userId,
                                                  JSONObject customParams, final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        // The start time is stored before the request is sent, and even if the request then fails.
        // A later close event measures session_duration from this moment.
        saveInitSessionTimestamp(ctx);

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        // Every step of the body sits in one try block. If any put or the metadata conversion
        // throws, the later keys are never added, and the partial object is still sent.
        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_INIT);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
            payload.put("header", header);

            // customParams is nested as-is under "custom_data". A null value simply leaves the key
            // out.
            if (customParams != null)
                payload.put("custom_data", customParams);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to Init Session event: " + error.getMessage());
        }
        // The full payload, including user id and device metadata, is written to the debug log.
        Logger.d("RalrinexEvent", "Sending Init Session event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();
        JSONArray parametersArray = new JSONArray();
        // The single event is wrapped in an array to match the format of the events endpoint.
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));
        try {
            KRestClient.executeAsync(RequestMethod.POST, url, headers, parameters, new KRestListener() {

                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "Send start session event complete. Response" + response);
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on send start session event " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, ex.getMessage()));
            }
        }
    }

    /**
     * Sends a Close session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made asynchronously.<br>
     *
     * The User Id used is {@link Ralrinex#getUserId()}, or the Android ID if none is set.<br>
     *
     * @param ctx Activity context.
     */
    public static void sendCloseSessionEventAsync(Context ctx) {
        RalrinexEvent.sendCloseSessionEventAsync(ctx, null, null, null);
    }

    /**
     * Sends a Close session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made asynchronously.<br>
     *
     * There are several ways to set custom info:
     *  - If no user id is given, {@link Ralrinex#getUserId()} is used, or the Android ID if none is set.
     *  - If a custom payload is desired use the {@link JSONObject}
     *  - If a listener is desired use the {@link RalrinexListener}
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Ralrinex ID of the User.
     * @param customParams Custom Json parameters to send.
     * @param listener Transaction implemented listener.
     */
    public static void sendCloseSessionEventAsync(Context ctx, String userId,
                                                  JSONObject customParams, final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_CLOSE);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));

            payload.put("header", header);

            if (customParams != null)
                payload.put("custom_data", customParams);

            // Adding opening session timestamp
            long openingTimestamp = loadInitSessionTimestamp(ctx);
            // A stored start later than the current clock, for example after a clock change, gives
            // a negative duration.
            long sessionTime = (System.currentTimeMillis() - openingTimestamp);
            // With no stored start (-1) there is no duration to send.
            if (openingTimestamp != -1) payload.put("session_duration", sessionTime);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to Close Session event: " + error.getMessage());
        }

        Logger.d("RalrinexEvent", "Sending Close Session event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();
        JSONArray parametersArray = new JSONArray();
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));
        try {
            KRestClient.executeAsync(RequestMethod.POST, url, headers, parameters, new KRestListener() {

                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "Send close session event complete. Response" + response);
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on send close session event " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, ex.getMessage()));
            }
        }
    }

    /**
     * Sends a purchase analytic event, automatically capturing device activity related metadata.<br>
     * The request is made asynchronously.<br>
     *
     * There are several ways to set custom info:
     *  - If no user id is given, {@link Ralrinex#getUserId()} is used, or the Android ID if none is set.
     *  - If a custom payload is desired use the {@link JSONObject}
     *  - If a listener is desired use the {@link RalrinexListener}
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Ralrinex ID of the User.
     * @param customParams Custom Json parameters to send.
     * @param listener Transaction implemented listener.
     */
    public static void sendPurchaseEventAsync(Context ctx, String userId,
                                              JSONObject customParams, final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";

        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_IAP);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));

            payload.put("header", header);

            if (customParams != null)
                payload.put("custom_data", customParams);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to purchase event: " + error.getMessage());
        }

        Logger.d("RalrinexEvent", "Sending purchase event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();
        JSONArray parametersArray = new JSONArray();
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));
        try {
            KRestClient.executeAsync(RequestMethod.POST, url, headers, parameters, new KRestListener() {

                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "Send purchase event complete. Response" + response);
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on send purchase event " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, ex.getMessage()));
            }
        }
    }

    /**
     * Sends a Start session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made synchronously.<br>
     *
     * The User Id used is {@link Ralrinex#getUserId()}, or the Android ID if none is set.<br>
     *
     * @param ctx Activity context.
     * @return Ralrinex.RalrinexResult&lt;String&gt; object with result info, or null if batch mode is enabled.
     */
    public static RalrinexResult<String> sendStartSessionEvent(Context ctx) {
        return RalrinexEvent.sendStartSessionEvent(ctx, null, null);
    }

    /**
     * Sends a Start session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made synchronously.<br>
     *
     * Additional optional data can be sent using the custom params {@link JSONObject}.<br>
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Custom User ID.
     * @param customParams Custom Json parameters to send.
     * @return Ralrinex.RalrinexResult&lt;String&gt; object with result info, or null if batch mode is enabled.
     */
    public static RalrinexResult<String> sendStartSessionEvent(Context ctx, String userId, JSONObject customParams) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";
        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        // The synchronous start also stores the session start time before sending, so the
        // synchronous and asynchronous variants share one start time.
        saveInitSessionTimestamp(ctx);

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_INIT);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));

            payload.put("header", header);

            if (customParams != null)
                payload.put("custom_data", customParams);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to Init Session event: " + error.getMessage());
        }

        Logger.d("RalrinexEvent", "Sending Init Session event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();

        JSONArray parametersArray = new JSONArray();
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));

        // Runs on the calling thread, so it must not be called from the main thread.
        RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, parameters);
        RalrinexResult<String> response = null;

        // In batch mode null is returned whatever the request did. Otherwise a success is reported
        // as the fixed result "OK".
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Send start session event complete. Response " + rawResponse.getResult());
                response = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, "onError on send start session event " + rawResponse.getErrorResult().toString());
                response = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }
        }

        return response;
    }


    /**
     * Sends a Close session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made synchronously.<br>
     *
     * The User Id used is {@link Ralrinex#getUserId()}, or the Android ID if none is set.<br>
     *
     * @param ctx Activity context.
     * @return Ralrinex.RalrinexResult&lt;String&gt; object with result info, or null if batch mode is enabled.
     */
    public static RalrinexResult<String> sendCloseSessionEvent(Context ctx) {
        return  RalrinexEvent.sendCloseSessionEvent(ctx, null, null);
    }

    /**
     * Sends a Close session analytic event, automatically capturing device activity related metadata.<br>
     * The request is made synchronously.<br>
     *
     * Additional optional data can be sent using the custom params {@link JSONObject}.<br>
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Custom User ID.
     * @param customParams Custom Json parameters to send.
     * @return Ralrinex.RalrinexResult&lt;String&gt; object with result info, or null if batch mode is enabled.
     */
    public static RalrinexResult<String> sendCloseSessionEvent(Context ctx, String userId,
                                                              JSONObject customParams) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";
        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_CLOSE);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));

            payload.put("header", header);

            if (customParams != null)
                payload.put("custom_data", customParams);

            // Adding opening session timestamp
            long openingTimestamp = loadInitSessionTimestamp(ctx);
            long sessionTime = (System.currentTimeMillis() - openingTimestamp);
            // With no stored start (-1) there is no duration to send.
            if (openingTimestamp != -1) payload.put("session_duration", sessionTime);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to Close Session event: " + error.getMessage());
        }

        Logger.d("RalrinexEvent", "Sending Close Session event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();

        JSONArray parametersArray = new JSONArray();
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, parameters);
        RalrinexResult<String> response = null;

        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Send close session event complete. Response " + rawResponse.getResult());
                response = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, "onError on send close session event " + rawResponse.getErrorResult().toString());
                response = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }
        }

        return response;
    }

    /**
     * Sends a purchase analytic event, automatically capturing device activity related metadata.<br>
     * The request is made synchronously.<br>
     *
     * Additional optional data can be sent using the custom params {@link JSONObject}.<br>
     *
     * A custom payload example json (pretty print):
     * <pre>{@code
     *   {
     *       "topic":"Android",
     *       "valuation":999.9
     *   }
     * }</pre>
     *
     * @param ctx Activity context.
     * @param userId Custom User ID.
     * @param customParams Custom Json parameters to send.
     * @return Ralrinex.RalrinexResult&lt;String&gt; object with result info, or null if batch mode is enabled.
     */
    public static RalrinexResult<String> sendPurchaseEvent(Context ctx, String userId,
                                                          JSONObject customParams) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "events";
        JSONObject params = new JSONObject();
        JSONObject payload = new JSONObject();

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            // Adding userID if set
            if (userId == null || userId.trim().equals(""))
                if (Ralrinex.getUserId() != null && !Ralrinex.getUserId().equals(""))
                    userId = Ralrinex.getUserId();
                else
                    userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("userId", userId);

            // Adding timestamp
            params.put("timestamp", System.currentTimeMillis());

            // Adding Event name
            params.put("type", RalrinexEvent.TYPE_IAP);

            // Adding custom info
            JSONObject header = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));

            payload.put("header", header);

            if (customParams != null)
                payload.put("custom_data", customParams);

            params.put("custom", payload);

        } catch (Exception error) {
            Logger.w("RalrinexEvent", "Error adding parameters to purchase event: " + error.getMessage());
        }

        Logger.d("RalrinexEvent", "Sending purchase event " + params.toString());
        ArrayList<NameValuePair> parameters  = new ArrayList<NameValuePair>();

        JSONArray parametersArray = new JSONArray();
        parametersArray.put(params);
        parameters.add(new BasicNameValuePair("json", parametersArray.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, parameters);
        RalrinexResult<String> response = null;

        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Send purchase event complete. Response " + rawResponse.getResult());
                response = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, "onError on send purchase event " + rawResponse.getErrorResult().toString());
                response = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }
        }

        return response;
    }

    // Methods and objects for persistence of initSession timestamp
    private static void saveInitSessionTimestamp(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(RalrinexEvent.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(RalrinexEvent.PREFS_INIT_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns -1 when no start session has been recorded in this app's private preferences.
     */
    private static long loadInitSessionTimestamp(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(RalrinexEvent.PREFS_NAME, Context.MODE_PRIVATE);

        return prefs.getLong(RalrinexEvent.PREFS_INIT_TIMESTAMP, -1);
    }
}
