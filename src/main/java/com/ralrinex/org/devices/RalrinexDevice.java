/*
 * Maps a device record between Java fields, JSON for a REST devices endpoint, and an Android
 * Parcel. Each network method builds its URL from Ralrinex's environment and server version, sends
 * the request through KRestClient, and on success refills this same object with parseRestResponse,
 * so one instance is both the request and the result. Before sending, save and replace overwrite
 * metaValues with getMetadata, which reads build properties, telephony, connectivity, system
 * settings, the Wi-Fi address and root checks. Ralrinex.getContext() must be set before the
 * no-argument or four-argument constructor runs. Synchronous calls that send a request return null
 * while KRestClient batch mode is enabled.
 */
package com.ralrinex.org.devices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralrinex class that maps Devices API resources.
 */
public class RalrinexDevice implements Parcelable {

    /**
     * Log tag passed to Logger for every request and response message in this class.
     */
    private static final String TAG = "Devices";

    /**
     * Server-assigned id; it stays null until a response with an "id" key is parsed or setId is
     * called, and delete and deleteAsync append it to the URL.
     */
    private String id;
    /**
     * Creation time as sent by the server; parsing reads it through getString and Long.valueOf, so
     * it stays 0 until a response carries it.
     */
    private long createdAt;
    private long updatedAt;
    private String notificationToken;
    /**
     * Defaults to GCM; toJson calls name() on it, so it must not be set to null before
     * serialising.
     */
    private NotificationService notificationService = NotificationService.GCM;
    /**
     * Set from ANDROID_ID by the context-based constructors and replaced by a "uniqueIdentifier"
     * key in a parsed response.
     */
    private String uniqueIdentifier;
    private boolean areNotificationsEnabled = true;
    /**
     * Free-form values sent under "custom"; may be null, and toJson leaves out both null and empty
     * maps.
     */
    private HashMap<String, Object> customValues;
    /**
     * Values sent under "metadata"; save, replace and their async forms replace this map with
     * getMetadata(context) before building the body, so values set by the caller are not sent by
     * those calls.
     */
    private HashMap<String, Object> metaValues;

    /**
     * The server sends these names in lower case ("gcm"), and parsing turns them back with
     * toUpperCase before valueOf.
     */
    public enum NotificationService {
        GCM, APNS,
    }

    public RalrinexDevice() {
        // The unique identifier defaults to the Settings.Secure ANDROID_ID, which requires
        // Ralrinex.getContext() to be set before construction.
        uniqueIdentifier = Settings.Secure.getString(Ralrinex.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other, or every later field is read from the wrong position.
     */
    public RalrinexDevice(Parcel in) {
        // Unlike the other constructors, this one does not read ANDROID_ID, so it works without
        // Ralrinex.getContext() being set.
        notificationToken = in.readString();
        notificationService = (NotificationService) in.readSerializable();
        // The flag was written with writeSerializable, which boxes it to Boolean, so it is read
        // back as a Serializable and unboxed.
        areNotificationsEnabled = (Boolean) in.readSerializable();
        // Each map arrives in its own Bundle under the key "map"; writeToParcel replaces a null
        // map with an empty HashMap, so after a round trip these fields are never null.
        Bundle inBundleOne = in.readBundle(Bundle.class.getClassLoader());
        Bundle inBundleTwo = in.readBundle(Bundle.class.getClassLoader());
        customValues = (HashMap<String, Object>) inBundleOne.get("map");
        metaValues = (HashMap<String, Object>) inBundleTwo.get("map");
        // writeToParcel writes an empty string for a null id, so a device that had no id comes
        // back with "" here.
        id = in.readString();
        uniqueIdentifier = in.readString();
        createdAt = in.readLong();
        updatedAt = in.readLong();
    }

    /**
     * Builds a device ready for save(): token, notification flag and both maps come from the
     * caller, while the unique identifier is read from ANDROID_ID, which needs
     * Ralrinex.getContext() set.
     */
    public RalrinexDevice(String token, boolean notificationsEnabled, HashMap<String, Object> cv, HashMap<String, Object> mv) {
        notificationToken = token;
        areNotificationsEnabled = notificationsEnabled;
        customValues = cv;
        metaValues = mv;
        uniqueIdentifier = Settings.Secure.getString(Ralrinex.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public boolean areNotificationsEnabled() {
        return areNotificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.areNotificationsEnabled = notificationsEnabled;
    }

    public HashMap<String, Object> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(HashMap<String, Object> custom) {
        this.customValues = custom;
    }

    public HashMap<String, Object> getMetaValues() {
        return metaValues;
    }

    public void setMetaValues(HashMap<String, Object> metadata) {
        this.metaValues = metadata;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }


    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    @Override
    public int hashCode() {
        // Combines all nine fields that equals compares, so equal devices always get equal hash
        // codes.
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (areNotificationsEnabled ? 1231 : 1237);
        // Folds the 64-bit time into 32 bits by XOR-ing its high half into its low half; for
        // example createdAt 0x100000001 gives 0x100000001 ^ 0x1 = 0x100000000, which casts to int
        // 0.
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + ((customValues == null) ? 0 : customValues.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((metaValues == null) ? 0 : metaValues.hashCode());
        result = prime * result + ((notificationService == null) ? 0 : notificationService.hashCode());
        result = prime * result + ((notificationToken == null) ? 0 : notificationToken.hashCode());
        result = prime * result + ((uniqueIdentifier == null) ? 0 : uniqueIdentifier.hashCode());
        result = prime * result + (int) (updatedAt ^ (updatedAt >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes rather than instanceof, so a subclass instance is never equal to
        // a plain RalrinexDevice.
        if (getClass() != obj.getClass())
            return false;
        RalrinexDevice other = (RalrinexDevice) obj;
        if (areNotificationsEnabled != other.areNotificationsEnabled)
            return false;
        if (createdAt != other.createdAt)
            return false;
        if (customValues == null) {
            if (other.customValues != null)
                return false;
        } else if (!customValues.equals(other.customValues))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (metaValues == null) {
            if (other.metaValues != null)
                return false;
        } else if (!metaValues.equals(other.metaValues))
            return false;
        // Enum constants are singletons, so reference comparison is enough and also covers both
        // sides being null.
        if (notificationService != other.notificationService)
            return false;
        if (notificationToken == null) {
            if (other.notificationToken != null)
                return false;
        } else if (!notificationToken.equals(other.notificationToken))
            return false;
        if (uniqueIdentifier == null) {
            if (other.uniqueIdentifier != null)
                return false;
        } else if (!uniqueIdentifier.equals(other.uniqueIdentifier))
            return false;
        if (updatedAt != other.updatedAt)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Null string and map fields are left out entirely rather than printed as "null", while
        // the flag and both times are always printed.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(notificationToken != null ? "notificationToken=" + notificationToken + ", " : "");
        sb.append(notificationService != null ? "notificationService=" + notificationService + ", " : "");
        sb.append("areNotificationsEnabled=").append(areNotificationsEnabled).append(", ");
        sb.append(customValues != null ? "custom=" + customValues + ", " : "");
        sb.append(metaValues != null ? "metadata=" + metaValues + ", " : "");
        sb.append(id != null ? "id=" + id + ", " : "");
        sb.append(uniqueIdentifier != null ? "uniqueIdentifier=" + uniqueIdentifier + ", " : "");
        // The closing "}" follows updatedAt with no trailing separator, because every optional
        // part above ends with ", " and updatedAt is always last.
        sb.append("createdAt=").append(createdAt).append(", ");
        sb.append("updatedAt=").append(updatedAt);

        sb.append("}");
        return sb.toString();
    }


    /**
     * Parse Ralrinex Devices API response, which corresponds to a cloud device representation, and
     * fills this object with such data.
     *
     * @param response Cloud response
     */
    public void parseRestResponse(String response) {
        // A null response leaves every field as it was. Keys missing from the JSON also keep their
        // current values, so parsing merges into the object rather than resetting it.
        if (response != null) {
            try {
                JSONObject jsob = new JSONObject(response);
                if (jsob.has("id")) {
                    this.id = jsob.getString("id");
                }
                if (jsob.has("uniqueIdentifier")) {
                    this.uniqueIdentifier = jsob.getString("uniqueIdentifier");
                }
                if (jsob.has("notificationToken")) {
                    this.notificationToken = jsob.getString("notificationToken");
                }
                // The server's key is "notificationEnable", which maps to areNotificationsEnabled;
                // toJson writes the same key back.
                if (jsob.has("notificationEnable")) {
                    this.areNotificationsEnabled = jsob.getBoolean("notificationEnable");
                }
                if (jsob.has("notificationService")) {
                    String serviceType = jsob.getString("notificationService");
                    // Upper-casing lets "gcm" or "apns" from the server match the constants; a
                    // value matching neither makes valueOf throw IllegalArgumentException, which
                    // the JSONException handler below does not catch.
                    this.notificationService = NotificationService.valueOf(serviceType.toUpperCase());
                }
                if (jsob.has("createdAt")) {
                    // getString also accepts a JSON number and returns its text, so both
                    // "1500000000000" and 1500000000000 parse to the same long here.
                    this.createdAt = Long.valueOf(jsob.getString("createdAt"));
                }
                if (jsob.has("updatedAt")) {
                    this.updatedAt = Long.valueOf(jsob.getString("updatedAt"));
                }
                if (jsob.has("custom")) {
                    Type mapType = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    // The nested object is taken back out as JSON text and handed to Gson to build
                    // a generic String-to-Object map.
                    HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("custom"), mapType);
                    // A null or empty map from the server leaves the current customValues in
                    // place, so a response cannot clear local custom values.
                    if (userCI != null && !userCI.isEmpty()) {
                        this.customValues = userCI;
                    }
                }
                if (jsob.has("metadata")) {
                    Type mapType = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("metadata"), mapType);
                    if (userCI != null && !userCI.isEmpty()) {
                        this.metaValues = userCI;
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops parsing at the failing key; fields set before it keep
                // their new values and later ones keep their old values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses response to Device Search and returns a list with
     * the parsed information
     *
     * @param response Device Search response
     * @return List
     */
    public static ArrayList<RalrinexDevice> parseRestListResponse(String response) {
        // The list is created before parsing, so the method never returns null: a null response
        // gives an empty list, and a JSONException partway through returns the devices finished
        // before the bad element.
        ArrayList<RalrinexDevice> deviceList = new ArrayList<>();
        try {
            if (response != null) {
                JSONArray jsar = new JSONArray(response);
                for (int i = 0; i < jsar.length(); i++) {
                    // The no-argument constructor reads ANDROID_ID, so this needs
                    // Ralrinex.getContext() set; when an element carries "uniqueIdentifier" it
                    // replaces that local value.
                    RalrinexDevice device = new RalrinexDevice();
                    if (jsar.getJSONObject(i).has("id")) {
                        device.setId(jsar.getJSONObject(i).getString("id"));
                    }
                    if (jsar.getJSONObject(i).has("notificationToken")) {
                        device.setNotificationToken(jsar.getJSONObject(i).getString("notificationToken"));
                    }
                    if (jsar.getJSONObject(i).has("uniqueIdentifier")) {
                        device.setUniqueIdentifier(jsar.getJSONObject(i).getString("uniqueIdentifier"));
                    }
                    if (jsar.getJSONObject(i).has("notificationEnable")) {
                        device.setNotificationsEnabled(jsar.getJSONObject(i).getBoolean("notificationEnable"));
                    }
                    if (jsar.getJSONObject(i).has("notificationService")) {
                        String serviceType = jsar.getJSONObject(i).getString("notificationService");
                        device.setNotificationService(NotificationService.valueOf(serviceType.toUpperCase()));
                    }
                    if (jsar.getJSONObject(i).has("createdAt")) {
                        device.setCreatedAt(Long.valueOf(jsar.getJSONObject(i).getString("createdAt")));
                    }
                    if (jsar.getJSONObject(i).has("updatedAt")) {
                        device.setUpdatedAt(Long.valueOf(jsar.getJSONObject(i).getString("updatedAt")));
                    }
                    // As in parseRestResponse, a "custom" or "metadata" object that parses to null
                    // or empty is ignored and the new device keeps its default of null.
                    if (jsar.getJSONObject(i).has("custom")) {
                        Type mapType = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        HashMap<String, Object> userCI = new Gson().fromJson(jsar.getJSONObject(i).getString("custom"), mapType);
                        if (userCI != null && !userCI.isEmpty()) {
                            device.setCustomValues(userCI);
                        }
                    }
                    if (jsar.getJSONObject(i).has("metadata")) {
                        Type mapType = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        HashMap<String, Object> userCI = new Gson().fromJson(jsar.getJSONObject(i).getString("metadata"), mapType);
                        if (userCI != null && !userCI.isEmpty()) {
                            device.setMetaValues(userCI);
                        }
                    }
                    // A device is added only after all its keys have been read, so an element that
                    // throws partway through is not added.
                    deviceList.add(device);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceList;
    }

    /**
     * Converts Device to a JSONObject
     */
    public JSONObject toJson() {
        // Fields go into a plain map and through Gson first, so that the nested custom and
        // metadata maps are serialised recursively; Gson leaves out null values by default, so a
        // null token or identifier does not appear in the output.
        Map<String, Object> map = new HashMap<>();
        // Lower-casing is the reverse of the toUpperCase used when parsing, so GCM is sent as
        // "gcm".
        map.put("notificationService", notificationService.name().toLowerCase());
        map.put("notificationToken", notificationToken);
        map.put("notificationEnable", areNotificationsEnabled);
        map.put("uniqueIdentifier", uniqueIdentifier);
        // An empty map is left out just like a null one, so the server never receives an empty
        // "custom" or "metadata" object from this method.
        if (customValues != null && !customValues.isEmpty()) {
            map.put("custom", customValues);
        }
        if (metaValues != null && !metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }
        String jsonFixed = new Gson().toJson(map);
        // Stays null if the Gson output cannot be reparsed, and the sending methods call
        // toString() on whatever this returns.
        JSONObject jsData = null;
        try {
            jsData = new JSONObject(jsonFixed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsData;
    }

    /**
     * Synchronous call
     * <p/>
     * Sends this RalrinexDevice, with freshly gathered metadata, to Device Cloud and
     * fills this object with the response. Returns null while batch mode is enabled.
     *
     * @param context Context of Activity to get device information.
     * @return RalrinexResult
     * @see RalrinexResult
     */
    public RalrinexResult<RalrinexDevice> save(Context context) {
        // POST target has no trailing slash, for example environment + "/" + version + "/devices".
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        // Fresh metadata is gathered and stored in the field before toJson runs, because toJson
        // reads metaValues; it replaces any map the caller set.
        metaValues = getMetadata(context);
        JSONObject map = toJson();
        ArrayList<NameValuePair> params = new ArrayList<>();
        // The whole device JSON travels as one form parameter named "json", not as a raw request
        // body.
        params.add(new BasicNameValuePair("json", map.toString()));
        // The request is issued before batch mode is checked, so in batch mode it is still handed
        // to KRestClient but its outcome is not turned into a result here.
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
        RalrinexResult<RalrinexDevice> result = null;
        // While batching is on, result stays null regardless of rawResponse, so callers must check
        // for null before using the result.
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, rawResponse.getResult());
                parseRestResponse(rawResponse.getResult());
                // On success the returned result wraps this same instance after it has been
                // refilled from the response, not a new copy.
                result = new RalrinexResult<>(false, this, null);
            } else {
                Logger.e(TAG, rawResponse.getErrorResult().toString());
                result = new RalrinexResult<>(true, null, rawResponse.getErrorResult());
            }
        }
        return result;
    }

    /**
     * Asynchronous call
     * <p/>
     * Sends this RalrinexDevice, with freshly gathered metadata, to Device Cloud and
     * fills this object with the response.
     *
     * @param context  Context of Activity to get device information.
     * @param listener A RalrinexListener object that will be notified af the result.
     */
    public void saveAsync(Context context, final RalrinexListener<RalrinexDevice> listener) {
        // Same URL, headers and body as save; the difference is that the outcome reaches the
        // listener instead of a return value.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        // The metadata field is replaced at call time, before the request is queued, so the object
        // is changed even if the request later fails.
        metaValues = getMetadata(context);
        JSONObject map = toJson();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));
        try {
            // Exceptions thrown while starting the request are caught below and reported as
            // RalrinexError(-1, 3, message); errors during the request come through onError
            // instead.
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on save device" + error);
                        listener.onError(error);
                    }
                }

                @Override
                public void onComplete(String response) {
                    // With a null listener the response is neither parsed nor delivered, so this
                    // object is only refilled when someone listens.
                    if (listener != null) {
                        Logger.i(TAG, "save Device Complete. Response" + response);
                        parseRestResponse(response);
                        // The status passed on is always 200 here, whatever the server sent back.
                        listener.onComplete(new RalrinexResponse<RalrinexDevice>(200, RalrinexDevice.this));
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                // The same error shape is used by the other async methods when starting the
                // request throws, so listeners see one form for these cases.
                listener.onError(new RalrinexError(-1, 3, e.getMessage()));
            }
        }
    }

    /**
     * Synchronous call <code>RalrinexDevice replace()</code>
     * <p/>
     * Replaces an existing RalrinexDevice representation in Device Cloud with this one,
     * including freshly gathered metadata. Once the replace operation is completed the
     * local data of this object is updated from the response.
     * Returns null while batch mode is enabled.
     *
     * @param context Context of Activity to get device information.
     * @return RalrinexResult
     * @see RalrinexResult
     */
    public RalrinexResult<RalrinexDevice> replace(Context context) {
        // Same endpoint as save but with a trailing slash, and the same POST method and "json"
        // body; the server's reply refills this object in the same way.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        // As in save, metaValues is replaced with fresh device metadata before the body is built.
        metaValues = getMetadata(context);
        JSONObject map = toJson();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));
        // Batch mode is checked only after this call, as in save, so a batching client gets null
        // back.
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
        RalrinexResult<RalrinexDevice> result = null;
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Replace device response: " + rawResponse.getResult());
                parseRestResponse(rawResponse.getResult());
                result = new RalrinexResult<>(false, this, null);
            } else {
                Logger.e(TAG, "Replace device response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<>(true, null, rawResponse.getErrorResult());
            }
        }
        return result;
    }

    /**
     * Asynchronous call
     * <p/>
     * Replaces an existing RalrinexDevice representation in Device Cloud with this one,
     * including freshly gathered metadata. Once the replace operation is completed the
     * local data of this object is updated from the response.
     *
     * @param context  Context of Activity to get device information.
     * @param listener A RalrinexListener object that will be notified af the result.
     */
    public void replaceAsync(Context context, final RalrinexListener<RalrinexDevice> listener) {
        // Asynchronous twin of replace: same URL with trailing slash and same POST body, with the
        // outcome sent to the listener.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        metaValues = getMetadata(context);
        JSONObject map = toJson();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));
        try {
            // Errors thrown while starting the request are reported through the listener as
            // RalrinexError(-1, 3, message); the server reply only refills this object when a
            // listener is set.
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on replace device " + error);
                        listener.onError(error);
                    }
                }

                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "replace device Complete. Response" + response);
                        parseRestResponse(response);
                        listener.onComplete(new RalrinexResponse<RalrinexDevice>(200, RalrinexDevice.this));
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, e.getMessage()));
            }
        }
    }

    /**
     * Synchronous call <code>RalrinexResult<RalrinexDevice> get(String id)</code>
     * <p/>
     * Retrieves an existing RalrinexDevice representation from Device Cloud by passing the Device's ID
     *
     * @param id ID of the target Device
     * @return RalrinexResult
     * @see RalrinexResult
     */
    public RalrinexResult<RalrinexDevice> get(String id) {
        // Stays null only when a valid id is given and batch mode is on; an invalid id always
        // yields an error result, even while batching.
        RalrinexResult<RalrinexDevice> result = null;
        // The id argument, not this object's id field, picks the device; the request is skipped
        // entirely when the check fails.
        if (Utils.isValidString(id)) {
            // The id is appended as-is as the last path segment, for example ".../devices/abc123".
            String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/" + id;
            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, url, headers, null);
            if (!KRestClient.isBatchEnabled()) {
                if (!rawResponse.hasError()) {
                    Logger.i(TAG, "Replace device response: " + rawResponse.getResult());
                    // On success the fetched device's fields are merged into this object, so a
                    // call on any instance turns it into the fetched device.
                    parseRestResponse(rawResponse.getResult());
                    result = new RalrinexResult<>(false, this, null);
                } else {
                    Logger.e(TAG, "Replace device response: " + rawResponse.getErrorResult().toString());
                    result = new RalrinexResult<>(true, null, rawResponse.getErrorResult());
                }
            }
        } else {
            Logger.e(TAG, "Wrong id param");
            // No request is made on this path; the error carries code -1, 3 and the same message
            // getAsync sends.
            result = new RalrinexResult<>(true, null, new RalrinexError(-1, 3, "A valid id is required."));
        }
        return result;
    }

    /**
     * Asynchronous call
     * <p/>
     * Retrieves an existing RalrinexDevice representation from Device Cloud by passing the Device's ID
     *
     * @param id       ID of the target Device
     * @param listener A RalrinexListener object that will be notified af the result.
     */
    public void getAsync(String id, final RalrinexListener<RalrinexDevice> listener) {
        // Checks the argument id the same way as get; an invalid id goes straight to onError
        // without any request.
        if (Utils.isValidString(id)) {
            String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/" + id;
            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            try {
                // GET sends no parameters, so null is passed for the body list.
                KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers, null, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on get " + error);
                            listener.onError(error);
                        }
                    }

                    @Override
                    public void onComplete(String response) {
                        if (listener != null) {
                            Logger.i(TAG, "get Complete. Response" + response);
                            parseRestResponse(response);
                            // As in saveAsync, the response is parsed into this object and the
                            // listener receives it with a fixed status of 200.
                            listener.onComplete(new RalrinexResponse<>(200, RalrinexDevice.this));
                        }
                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else {
            // The listener is told first and the error is logged either way, so a null listener
            // still leaves a log entry.
            if (listener != null) listener.onError(new RalrinexError(-1, 3, "A valid id is required."));
            Logger.e(TAG, "onError on get A valid id is required.");
        }
    }

    /**
     * Synchronous call
     * <p/>
     * Deletes an existing RalrinexDevice represetation from Device Cloud
     *
     * @return RalrinexResult
     * @see RalrinexResult
     */
    public RalrinexResult<String> delete() {
        // Unlike get, this uses this object's own id field, so the device must have been saved,
        // fetched or given an id first.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/" + this.getId();
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.DELETE, url, headers, null);
        RalrinexResult<String> result = null;
        if (!KRestClient.isBatchEnabled()) {
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Replace device response: " + rawResponse.getResult());
                // Success returns the fixed string "OK" rather than the server body, and no local
                // fields are changed or cleared.
                result = new RalrinexResult<>(false, "OK", null);
            } else {
                Logger.e(TAG, "Replace device response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<>(true, null, rawResponse.getErrorResult());
            }
        }
        return result;
    }

    /**
     * Asynchronous call
     * <p/>
     * Deletes an existing RalrinexDevice represetation from Device Cloud
     *
     * @param listener A RalrinexListener object that will be notified af the result.
     */
    public void deleteAsync(final RalrinexListener<String> listener) {
        // Built from this object's id like delete; the outcome goes to the listener instead of a
        // return value.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/devices/" + this.getId();
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.DELETE, url, headers, null, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on delete " + error.toString());
                        listener.onError(error);
                    }
                }

                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "delete Complete. Response " + response);
                        // The listener always receives status 204 and "OK"; the server's response
                        // body is only logged.
                        listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, e.getMessage()));
            }
        }
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here defines the read order in RalrinexDevice(Parcel); both must list token,
        // service, flag, the two map bundles, id, unique identifier, createdAt, updatedAt.
        dest.writeString(notificationToken);
        dest.writeSerializable(notificationService);
        // The boolean is autoboxed to Boolean and written as Serializable, which is why the
        // reading constructor casts it back from readSerializable.
        dest.writeSerializable(areNotificationsEnabled);
        Bundle outBundleOne = new Bundle();
        // A null map is written as an empty HashMap so the reader always finds a map under "map";
        // the values inside must be Serializable for the bundle to be written.
        if (customValues != null) {
            outBundleOne.putSerializable("map", customValues);
        } else {
            outBundleOne.putSerializable("map", new HashMap<String, Object>());
        }
        dest.writeBundle(outBundleOne);
        Bundle outBundleTwo = new Bundle();
        if (metaValues != null) {
            outBundleTwo.putSerializable("map", metaValues);
        } else {
            outBundleTwo.putSerializable("map", new HashMap<String, Object>());
        }
        dest.writeBundle(outBundleTwo);
        // Writes "" for a null id; the reading side then gets an empty string, not null.
        if (this.id != null) {
            dest.writeString(id);
        } else {
            dest.writeString("");
        }
        dest.writeString(uniqueIdentifier);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
    }

    /**
     * Parcelable requires this static CREATOR field so Android can rebuild devices from a Parcel,
     * and it delegates to the Parcel constructor.
     */
    public final static Parcelable.Creator<RalrinexDevice> CREATOR = new Creator<RalrinexDevice>() {

        @Override
        public RalrinexDevice createFromParcel(Parcel source) {
            return new RalrinexDevice(source);
        }

        @Override
        public RalrinexDevice[] newArray(int size) {
            return new RalrinexDevice[size];
        }
    };

    
    /*
     * START METADATA METHODS
     * Methods used to gather as much information as possible about the device
     */

    public static HashMap<String, Object> getMetadata(Context context) {
        // Builds a new map on every call and does not touch any instance field; save and replace
        // store the result in metaValues.
        final Context ctx = context;
        HashMap<String, Object> metaValues = new HashMap<>();
        // Fetched outside the try, but it is first used inside, so a failure when it is used is
        // caught like any other.
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // One try covers every read, so the first exception ends collection and the map returned
        // holds only the keys gathered before it.
        try {
            // Gather all metadata related to device
            metaValues.put("osVersion", System.getProperty("os.version"));
            metaValues.put("versionRelease", Build.VERSION.RELEASE);
            metaValues.put("device", Build.DEVICE);
            metaValues.put("device_id",
                    Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
            metaValues.put("model", Build.MODEL);
            metaValues.put("product", Build.PRODUCT);
            metaValues.put("brand", Build.BRAND);
            metaValues.put("connection_type", getConnectionType(ctx));
            // Carrier name, SIM country and operator code come from the SIM as reported by
            // TelephonyManager and may be empty when no SIM is present.
            metaValues.put("carrier", tManager.getSimOperatorName());
            String networkType = "unknown";
            // Maps the telephony network type constant to a lower-case label; any type not listed,
            // for example a newer radio type, keeps the default "unknown".
            switch (tManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkType = "1xrtt";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkType = "cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkType = "edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkType = "ehrpd";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkType = "evdo_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkType = "evdo_a";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkType = "evdo_b";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkType = "gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkType = "hsdpa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "hspap";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkType = "hsupa";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "iden";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "lte";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkType = "umts";
                    break;
            }
            metaValues.put("network_type", networkType);
            metaValues.put("sim_country_iso", tManager.getSimCountryIso());
            metaValues.put("mcc_mnc", tManager.getSimOperator());
            metaValues.put("display", Build.DISPLAY);
            metaValues.put("cpuAbi", Build.CPU_ABI);
            metaValues.put("cpuAbi2", Build.CPU_ABI2);
            metaValues.put("hardware", Build.HARDWARE);
            metaValues.put("id", Build.ID);
            metaValues.put("manufacturer", Build.MANUFACTURER);
            metaValues.put("user", Build.USER);
            metaValues.put("host", Build.HOST);
            metaValues.put("locale", Locale.getDefault().toString());
            // Width, height and density come from the current display metrics of this context's
            // resources, so they can differ between calls.
            metaValues.put("screen_width", ctx.getResources().getDisplayMetrics().widthPixels);
            metaValues.put("screen_height", ctx.getResources().getDisplayMetrics().heightPixels);
            metaValues.put("screen_dpi_density", ctx.getResources().getDisplayMetrics().densityDpi);
            // Runs the three root checks, which may start a shell process, so this call can be
            // slow.
            metaValues.put("rooted", isDeviceRooted());
            metaValues.put("accessibility_enabled",
                    Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
            metaValues.put("allow_mock_location",
                    Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));

            // Wi-Fi IPv4 address as a dotted string, or an empty string when it cannot be read.
            metaValues.put("ip", wifiIpAddress(ctx));

            // Settings.Global exists only from API 17; older devices use Secure or System, reading
            // the same setting names the Global constants hold.
            if (Build.VERSION.SDK_INT >= 17) {
                metaValues.put("adb_enabled",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.ADB_ENABLED));
                metaValues.put("airplane_mode",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
                metaValues.put("auto_time",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
                metaValues.put("bluetooth_on",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.BLUETOOTH_ON));
                metaValues.put("data_roaming",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DATA_ROAMING));
                metaValues.put("development_settings_enabled", Settings.Global.getString(ctx.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
                metaValues.put("http_proxy",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.HTTP_PROXY));
                metaValues.put("non_market_apps",
                        Settings.Global.getString(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS));
                metaValues.put("usb_mass_storage_enabled", Settings.Global.getString(ctx.getContentResolver(),
                        Settings.Global.USB_MASS_STORAGE_ENABLED));
                metaValues.put("wifi_on", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.WIFI_ON));
            } else {
                metaValues.put("adb_enabled",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED));
                metaValues.put("airplane_mode",
                        Settings.System.getString(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
                metaValues.put("auto_time",
                        Settings.System.getString(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
                metaValues.put("bluetooth_on",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Global.BLUETOOTH_ON));
                metaValues.put("data_roaming",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Global.DATA_ROAMING));
                metaValues.put("development_settings_enabled", Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
                metaValues.put("http_proxy",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Global.HTTP_PROXY));
                metaValues.put("non_market_apps",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS));
                metaValues.put("usb_mass_storage_enabled", Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Global.USB_MASS_STORAGE_ENABLED));
                metaValues.put("wifi_on",
                        Settings.Secure.getString(ctx.getContentResolver(), Settings.Global.WIFI_ON));
            }

        } catch (Exception e) {
            // Failures are printed and swallowed; callers never see an exception, only a map that
            // may be missing keys.
            e.printStackTrace();
        }
        return metaValues;
    }

    /**
     * Returns a lower-case label for the active network's type, "other" for none or any unlisted
     * type, and "unauthorized" when reading it throws SecurityException.
     */
    private static String getConnectionType(Context ctx) {
        String connection;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // May be null when no network is active, which the next lines turn into -1.
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network the type is -1, reported as "other".
            int readConnection = networkInfo != null ? networkInfo.getType() : -1;
            switch (readConnection) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    connection = "bluetooth";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connection = "ethernet";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    connection = "mobile";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connection = "wifi";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connection = "wimax";
                    break;
                default:
                    connection = "other";
                    break;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // Reached when the app is not allowed to read network state, so that case is told
            // apart from "other".
            connection = "unauthorized";
        }

        return connection;
    }

    /*
     * START
     * methods used to detect if the device is ROOTED
     */

    private static boolean isDeviceRooted() {
        // Short-circuit OR: the checks run in order and stop at the first true, so the shell
        // command in the third only runs when the first two fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        // True when the build tags include "test-keys"; a null TAGS value counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        boolean result = false;
        try {
            // True only if this fixed APK path exists; any exception while checking is treated as
            // false.
            File file = new File("/system/app/Superuser.apk");
            result = file.exists();
        } catch (Exception e) {
        }

        return result;
    }

    private static boolean checkRootMethod3() {
        // Rooted when `which su` prints a path.
        ArrayList<String> output = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
        // A null output, which means the command could not be started, counts as not rooted, as
        // does an empty one.
        if (output != null && !output.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs a fixed command as a separate process and collects what it prints to standard output.
     */
    private static class ExecShell {
        private static String LOG_TAG = ExecShell.class.getName();

        public enum SHELL_CMD {
            /**
             * Each constant holds a full argument array, so exec runs the program directly without
             * a shell parsing the words.
             */
            check_su_binary(new String[]{"/system/xbin/which", "su"});

            String[] command;

            SHELL_CMD(String[] command) {
                this.command = command;
            }
        }

        /**
         * Returns null only when the process cannot be started; otherwise it returns a list,
         * possibly empty, of every line printed to standard output.
         */
        public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
            String line = null;
            ArrayList<String> fullResponse = new ArrayList<>();
            Process localProcess = null;
            try {
                // exec with a String array passes each element as one argument, here the program
                // path and "su".
                localProcess = Runtime.getRuntime().exec(shellCmd.command);
            } catch (Exception e) {
                return null;
            }

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    localProcess.getOutputStream()));
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    localProcess.getInputStream()));
            try {
                // Reads until end of stream, so this blocks until the process closes its output; a
                // read error keeps the lines read so far.
                while ((line = in.readLine()) != null) {
                    fullResponse.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ends the process and closes its streams.
            localProcess.destroy();

            // Returned even after a read error, so callers see partial output instead of null in
            // that case.
            return fullResponse;
        }


    };

    /**
     * Returns the device's Wi-Fi IPv4 address in dotted form, or an empty string when the address
     * cannot be turned into one.
     */
    private static String wifiIpAddress(Context context) {
        // Obtain an instance of the system WifiManager using getSystemService(Context.WIFI_SERVICE).
        String ipResult = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            // Convert little-endian to big-endian if needed
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            // Always the 4 bytes of the int, as InetAddress.getByAddress needs.
            byte[] ipByteArray = ByteBuffer.allocate(4).putInt(ipAddress).array();
            ipResult = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            // Only UnknownHostException is caught here; on it, ipResult keeps its empty default.
            Log.e("WIFIIP", "Unable to get host address.");
        }

        // Either the dotted address or "" from the failure path, never null.
        return ipResult;
    }
    /*
     * END OF ROOTED METHODS
     */

}
