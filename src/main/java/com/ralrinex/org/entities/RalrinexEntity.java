package com.ralrinex.org.entities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * The Class Entity to manage general operations for all entities at Ralrinex.
 * <p>
 * An entity object could be considered as a record of a table in a database.
 * With Ralrinex, all information will be stored as JSON objects and could be
 * retrieved just like JSONs using get and query.
 * </p>
 * <p>
 * The entity type is used to filter entities in queries, just like tables
 * usually do in databases.
 * </p>
 * <p>
 * These entities can also be used with Optimistic Concurrency Control. For an
 * entity with OCC enabled, the version property is sent when replacing or
 * deleting it and is updated from the server responses.
 * </p>
 */
public class RalrinexEntity implements Parcelable {


    private static final String TAG = "Entity";

    /**
     * A HashMap that will be used to store the custom data related with the entity.
     */
    private HashMap<String, Object> customData = null;

    /**
     * An ACL permission that will be used to store the ACL for the entity.
     */
    private RalrinexPermissions permissions;

    /**
     * The id or name of this entity type on the Ralrinex server. This used in
     * queries over the server to filter by type of entity.
     */
    private String type = null;

    /**
     * The id for this entity given by the Ralrinex server.
     */
    private String id = null;

    /**
     * A property that will tell if this entity is being handled using optimistic
     * concurrency control or not.
     */
    private boolean occ = false;

    /**
     * The creation date of the entity at the Ralrinex server.
     */
    private long createdAt;

    /**
     * The last update date of the entity at the Ralrinex server.
     */
    private long updatedAt;

    /**
     * The expire date of the entity at the Ralrinex server if an expiration was
     * set.
     */
    private long expireAt;

    /**
     * This entity version provided by the Ralrinex server that will give control
     * when saving or updating to know if this entity is still in the same
     * version that it was in the local way you manage it.
     */
    private int version;

    /**
     * Instantiates a new entity ralrinex entity object.
     *
     * @param type the type, or name of this entity type on the Ralrinex server. This
     *             used in queries over the server to filter by type of entity.
     * @param occ  the property that will tell if this entity is being handled using
     *             optimistic concurrency control or not.
     */
    public RalrinexEntity(String type, boolean occ) {
        this.type = type;
        this.customData = new HashMap<String, Object>();
        this.occ = occ;
        // The version starts at 0 for a new OCC entity until a server response sets it.
        if (occ)
            this.version = 0;
    }

    /**
     * Instantiates a new entity ralrinex entity object.
     *
     * @param type    the type, or name of this entity type on the Ralrinex server. This
     *                used in queries over the server to filter by type of entity.
     * @param newData the Initial data as a HashMap to be used as the custom data
     *                for this entity
     * @param occ     the property that will tell if this entity is being handled
     *                using optimistic concurrency control or not.
     */
    public RalrinexEntity(String type, HashMap<String, Object> newData, boolean occ) {
        this.type = type;
        // The caller's map is stored directly, so later changes to it show up in this entity. A
        // null map makes dataToJson send an empty body.
        this.customData = newData;
        this.occ = occ;
        if (occ)
            this.version = 0;
    }

    /**
     * Parcel constructor; it must read fields in exactly the order writeToParcel writes them: id,
     * type, bundle, permissions, createdAt, updatedAt, occ, version, expireAt. Changing the order
     * on one side alone shifts every later read.
     */
    public RalrinexEntity(Parcel in) {
        // A null id was written as "", so an entity that had no id comes back with an empty-string
        // id, not null.
        id = in.readString();
        type = in.readString();
        // The "map" key must match writeToParcel. An empty map was written when customData was
        // null or empty, so after unparceling customData is never null.
        customData = (HashMap<String, Object>) in.readBundle().getSerializable("map");
        permissions = in.readParcelable(RalrinexPermissions.class.getClassLoader());
        createdAt = in.readLong();
        updatedAt = in.readLong();
        // occ was written with writeSerializable, so it is read back as a boxed Boolean and
        // unboxed here.
        occ = (Boolean) in.readSerializable();
        version = in.readInt();
        expireAt = in.readLong();
    }

    @Override
    public int hashCode() {
        // Hash mixes every field used by equals. Long fields fold their high and low halves with
        // the usual (x ^ x>>>32) idiom.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + ((customData == null) ? 0 : customData.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        // The booleans map to 1231 or 1237, the constants Boolean.hashCode uses.
        result = prime * result + (occ ? 1231 : 1237);
        result = prime * result + ((permissions == null) ? 0 : permissions.hashCode());
        result = prime * result + ((type != null) ? type.hashCode() : 0);
        result = prime * result + (int) (updatedAt ^ (updatedAt >>> 32));
        result = prime * result + version;
        result = prime * result + (int) (expireAt ^ (expireAt >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class equality, so a subclass instance never equals a plain RalrinexEntity with the
        // same fields.
        if (getClass() != obj.getClass())
            return false;
        RalrinexEntity other = (RalrinexEntity) obj;
        if (createdAt != other.createdAt)
            return false;
        if (customData == null) {
            if (other.customData != null)
                return false;
        } else if (!customData.equals(other.customData))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (occ != other.occ)
            return false;
        if (permissions == null) {
            if (other.permissions != null)
                return false;
        } else if (!permissions.equals(other.permissions))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (updatedAt != other.updatedAt)
            return false;
        if (version != other.version)
            return false;
        if (expireAt != other.expireAt)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(id != null ? "id=" + id + ", " : "");
        sb.append(type != null ? "type=" + type + ", " : "");
        sb.append(customData != null ? "custom=" + this.customData + ", " : "");
        sb.append(this.permissions != null ? "permissions=" + permissions + ", " : "");
        sb.append("createdAt=" + this.createdAt + ", ");
        sb.append("updatedAt=" + this.updatedAt + ", ");
        sb.append("occ=" + this.occ + ", ");
        sb.append("version=" + this.version + ", ");
        sb.append("expireAt=" + this.expireAt);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Gets the custom data related with the entity.
     *
     * @return a HashMap with the custom data information handled by this instance
     * under a put/get structure.
     */
    public HashMap<String, Object> getCustomData() {
        return this.customData;
    }

    /**
     * Set a new HashMap to handle custom data at this entity, be carefull when
     * doing this, all previous data at the entity will be deteted once you save or
     * do any other aciont over the server.
     *
     * @param newData he new custom data as a HashMap.
     */
    public void setCustomData(HashMap<String, Object> newData) {
        this.customData = newData;
    }

    /**
     * Gets the permissions configured for the entity.
     *
     * @return a RalrinexPermission object handling all entity ACL permissions.
     */
    public RalrinexPermissions getPermissions() {
        return permissions;
    }

    /**
     * Sets the a RalrinexPermissions object to be used as the ACL permissions for
     * the entity.
     *
     * @param permissions the new permissions to be processed as an acl.
     */
    public void setPermissions(RalrinexPermissions permissions) {
        this.permissions = permissions;
    }

    /**
     * Gets the type, or name of this entity type on the Ralrinex server. This used
     * in queries over the server to filter by type of entity.
     *
     * @return the type, or name of this entity type on the Ralrinex server. This
     * used in queries over the server to filter by type of entity.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type, or name of this entity type on the Ralrinex server. This used
     * in queries over the server to filter by type of entity.
     *
     * @param entityType the type, or name of this entity type on the Ralrinex
     *                   server. This used in queries over the server to filter by
     *                   type of entity.
     */
    public void setEntityType(String entityType) {
        this.type = entityType;
    }

    /**
     * The id for this entity given by the Ralrinex server when having a save.
     *
     * @return the id of the entity.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id for this entity. It is sent to the Ralrinex server when saving.
     *
     * @param id the id of the entity.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The creation date of the entity at the Ralrinex server.
     *
     * @return the createdAt time in milliseconds from epoch date format.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Checks the property that will tell if this entity is being handled using
     * optimistic concurrency control or not.
     *
     * @return true, if is occ is activated for this entity
     */
    public boolean isOcc() {
        return occ;
    }

    /**
     * Sets the property that will tell if this entity is being handled using
     * optimistic concurrency control or not.
     *
     * @param occ will set if the entity will be handled with optimistic concurrency or not.
     */
    public void setOcc(boolean occ) {
        this.occ = occ;
    }

    /**
     * Gets the version of the entity provided by the Ralrinex to handled OCC
     *
     * @return the version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the version of the entity provided by the Ralrinex to handled OCC
     *
     * @param version the version to handle this entity.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Sets the created at time in milliseconds from epoch date format.
     *
     * @param createdAt the createdAt to set.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Gets the updated at time in milliseconds from epoch date format.
     *
     * @return the updatedAt time in milliseconds from epoch date format.
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Sets the updated at time in milliseconds from epoch date format.
     *
     * @param updatedAt the updated at to set.
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The expire date of the entity at the Ralrinex server if an expiration was set.
     *
     * @return the expireAt in milliseconds from epoch date format.
     */
    public long getExpireAt() {
        return expireAt;
    }

    /**
     * Sets the  expire date of the entity at the Ralrinex server.
     *
     * @param expireAt the expireAt to set
     */
    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }

    /**
     * Sets the type, or name of this entity type on the Ralrinex server. This used
     * in queries over the server to filter by type of entity.
     *
     * @param entityType the type, or name of this entity type on the Ralrinex server. This
     *                   used in queries over the server to filter by type of entity.
     */
    public void setType(String entityType) {
        this.type = entityType;
    }

    public JSONObject dataToJson() {

        JSONObject jsData = new JSONObject();
        // Check if there is custom data to send
        if (customData != null && !customData.isEmpty()) {
            // customData is serialized with json-simple and re-parsed into an org.json object. If
            // that fails, null is returned and the request is not sent.
            String jsonFixed = JSONValue.toJSONString(customData);
            try {
                jsData = new JSONObject(jsonFixed);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return jsData;

    }

    /**
     * Parses the entity from the REST json response.
     *
     * @param restResponse the rest response
     */
    public void parseRestResponse(String restResponse) {
        JSONObject jsob;
        if (restResponse != null) {
            try {
                jsob = new JSONObject(restResponse);
                // org.json represents JSON null as JSONObject.NULL, whose equals(null) returns
                // true. This test therefore skips keys whose value is an explicit JSON null.
                if (jsob.has("version") && !jsob.get("version").equals(null)) {
                    // A direct Integer cast; a version that parsed as another numeric type throws
                    // here and is caught below, leaving the rest of the response unparsed.
                    setVersion((Integer) jsob.get("version"));
                    // Each known metadata key is removed after it is read, so that only user
                    // properties are left for the custom data map built below.
                    jsob.remove("version");
                }
                if (jsob.has("id") && !jsob.get("id").equals(null)) {
                    setId((String) jsob.get("id"));
                    jsob.remove("id");
                }
                if (jsob.has("createdAt") && !jsob.get("createdAt").equals(null)) {

                    setCreatedAt(jsob.getLong("createdAt"));
                    jsob.remove("createdAt");
                }
                if (jsob.has("updatedAt") && !jsob.get("updatedAt").equals(null)) {

                    setUpdatedAt(jsob.getLong("updatedAt"));
                    jsob.remove("updatedAt");
                }
                if (jsob.has("expireAt") && !jsob.get("expireAt").equals(null)) {

                    setExpireAt(jsob.getLong("expireAt"));
                    jsob.remove("expireAt");
                }
                if (jsob.has("acl") && !jsob.get("acl").equals(null)) {
                    RalrinexPermissions perm = RalrinexPermissions.parseRestResponse(((JSONObject) jsob.get("acl")).toString());
                    setPermissions(perm);
                    jsob.remove("acl");
                }


                // Everything still in jsob becomes customData, replacing the previous map
                // entirely. An "acl" key is only stripped if present, so an absent key leaves
                // permissions unchanged.
                Type mapType = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                // Gson decodes JSON numbers in an untyped map as Double, so an integer stored as 5
                // comes back as 5.0.
                HashMap<String, Object> entitydata = new Gson().fromJson(jsob.toString(), mapType);
                setCustomData(entitydata);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the list of entities from the REST json response.
     *
     * @param result       the result
     * @param response     the response
     * @param type         the type
     * @param isOccEnabled the is occ enabled
     */
    public static void parseRestListResponse(ArrayList<RalrinexEntity> result, String response, String type, boolean isOccEnabled) {
        JSONArray jsar;
        try {
            if (response != null) {
                jsar = new JSONArray(response);
                for (int i = 0; i < jsar.length(); i++) {
                    RalrinexEntity entity = new RalrinexEntity(type, isOccEnabled);
                    if (jsar.getJSONObject(i).has("version") && !jsar.getJSONObject(i).get("version").equals(null)) {
                        entity.setVersion(jsar.getJSONObject(i).getInt("version"));
                        jsar.getJSONObject(i).remove("version");
                    }
                    if (jsar.getJSONObject(i).has("id") && !jsar.getJSONObject(i).get("id").equals(null)) {
                        entity.setId(jsar.getJSONObject(i).getString("id"));
                        jsar.getJSONObject(i).remove("id");
                    }
                    if (jsar.getJSONObject(i).has("createdAt") && !jsar.getJSONObject(i).get("createdAt").equals(null)) {
                        entity.setCreatedAt(jsar.getJSONObject(i).getLong("createdAt"));
                        jsar.getJSONObject(i).remove("createdAt");
                    }
                    if (jsar.getJSONObject(i).has("updatedAt") && !jsar.getJSONObject(i).get("updatedAt").equals(null)) {
                        entity.setUpdatedAt(jsar.getJSONObject(i).getLong("updatedAt"));
                        jsar.getJSONObject(i).remove("updatedAt");
                    }
                    if (jsar.getJSONObject(i).has("expireAt") && !jsar.getJSONObject(i).get("expireAt").equals(null)) {
                        entity.setExpireAt(jsar.getJSONObject(i).getLong("expireAt"));
                        jsar.getJSONObject(i).remove("expireAt");
                    }
                    if (jsar.getJSONObject(i).has("acl") && !jsar.getJSONObject(i).get("acl").equals(null)) {
                        entity.setPermissions(RalrinexPermissions.parseRestResponse(jsar.getJSONObject(i).getJSONObject("acl").toString()));
                        jsar.getJSONObject(i).remove("acl");
                    }

                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    // Each item's remaining keys, after metadata removal, become that entity's
                    // custom data.
                    HashMap<String, Object> entitydata = new Gson().fromJson(jsar.getJSONObject(i).toString(), mapType);
                    entity.setCustomData(entitydata);

                    result.add(entity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delete this entity. It will request to delete the entity from the Ralrinex
     * server.
     *
     * @return a RalrinexResult<String> with the acknowledge of the deletion. You
     * should use the getResult() to get the successfull or error result.
     */
    public RalrinexResult<String> delete() {
        RalrinexResult<String> result = null;
        if (Utils.isValidString(type) && Utils.isValidString(id)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;
            // OCC deletes carry the locally known version as a query parameter, so the server can
            // reject the delete when the entity changed since that version was read.
            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "?version=" + version;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id;


            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.DELETE, endPoint, headers, null);

            // In batch mode the request is queued, not performed, so no result exists yet and null
            // is returned. Callers must handle null.
            if (KRestClient.isBatchEnabled()) {
                return null;
            }

            if (!rawResponse.hasError()) {
                Logger.i(TAG, rawResponse.getResult());
                result = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, rawResponse.getErrorResult().toString());
                result = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
            }

        } else {
            result = new RalrinexResult<String>(true, null, new RalrinexError(-1, 3, "A valid type and id are required."));
        }


        return result;
    }

    /**
     * Delete entities by ids.
     *
     * @param type the type
     * @param ids  the ids
     * @return the RalrinexResult<String> with no data but showing a success or
     * error response.
     */
    public static RalrinexResult<String> deleteEntitiesByIds(String type, ArrayList<String> ids) {

        RalrinexResult<String> result;
        // No check on type here. A null type is concatenated as the text "null" into the path.
        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/entities/" + type + "/delete";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONObject jsob = new JSONObject();
        try {
            // ids is serialized by json-simple and re-parsed into a JSONArray. A null list becomes
            // the JSON literal null, which JSONArray rejects, leaving "ids" absent.
            jsob.put("ids", new JSONArray(JSONValue.toJSONString(ids)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        params.add(new BasicNameValuePair("json", jsob.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers,
                params);

        if (KRestClient.isBatchEnabled()) {
            return null;
        }

        if (!rawResponse.hasError()) {
            Logger.i(TAG, rawResponse.getResult());
            result = new RalrinexResult<String>(false, "OK", null);
        } else {
            Logger.e(TAG, rawResponse.getErrorResult().toString());
            result = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
        }


        return result;
    }

    /**
     * Delete entities by ids giving a listener to handle messages after conplete
     * or error.
     *
     * @param type     the type
     * @param ids      the ids
     * @param listener a RalrinexListener<String> to handle the response asynchronously showing
     *                 a success or error result.
     */
    public static void deleteEntitiesByIdsAsync(String type, ArrayList<String> ids, final RalrinexListener<String> listener) {


        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/entities/" + type + "/delete";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        JSONObject jsob = new JSONObject();
        try {
            jsob.put("ids", new JSONArray(JSONValue.toJSONString(ids)));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        params.add(new BasicNameValuePair("json", jsob.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers, params, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on delete entities " + error.toString());
                        listener.onError(error);
                    }

                }

                @Override
                public void onComplete(String restResponse) {
                    if (listener != null) {
                        Logger.i(TAG, "delete entities Complete. Response " + restResponse);
                        // The raw response body is not passed on; success is always reported as
                        // 204 "OK".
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

    /**
     * Delete this entity asynchronously. It will request to delete the entity
     * from the Ralrinex server.
     *
     * @param listener a RalrinexListener<String> to handle the response asynchronously showing
     *                 a success or error result.
     */
    public void deleteAsync(final RalrinexListener<String> listener) {

        if (Utils.isValidString(type) && Utils.isValidString(id)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;
            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "?version=" + version;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.DELETE, endPoint, headers, null, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on delete entity " + error.toString());
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(String restResponse) {
                        if (listener != null) {
                            Logger.i(TAG, "delete entity Complete. Response " + restResponse);
                            listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                        }

                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type and id are required."));
            }
        }


    }

    /**
     * Replace the ACL permissions of the entity. These permissions will be
     * replaced over the current permissions for this entity.
     *
     * @param permissions the new permissions that will replce existing ones at the entity.
     * @return the RalrinexResult<RalrinexPermissions> you can receive the result acl
     * using the getResult() function.
     */
    public RalrinexResult<RalrinexPermissions> replaceACL(RalrinexPermissions permissions) {
        // Unlike delete and replace, the ACL methods do not check type or id before building the
        // URL.
        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String endPoint;

        if (occ)
            endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "/acl";
        else
            endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id + "/acl";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The version is added to the ACL body only for OCC entities. A null permissions argument
        // throws NullPointerException here, before any request is made.
        JSONObject jsob = permissions.toJSON();
        if (occ)
            try {
                jsob.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        params.add(new BasicNameValuePair("json", jsob.toString()));
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, endPoint, headers, params);

        RalrinexResult<RalrinexPermissions> result;

        if (KRestClient.isBatchEnabled()) {
            return null;
        }
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Replace ACL response: " + rawResponse.getResult());
            RalrinexPermissions newACL = RalrinexPermissions.parseRestResponse(rawResponse.getResult());
            this.setPermissions(newACL);
            // For OCC, the stored version is advanced from the response. If the response lacks
            // "version", the old value is kept and the error is only printed.
            if (isOcc()) {
                try {
                    JSONObject responseJson = new JSONObject(rawResponse.getResult());
                    version = responseJson.getInt("version");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = new RalrinexResult<RalrinexPermissions>(false, newACL, null);
        } else {
            Logger.e(TAG, "Replace ACL response: " + rawResponse.getErrorResult().toString());
            result = new RalrinexResult<RalrinexPermissions>(true, null, rawResponse.getErrorResult());
        }


        return result;
    }

    /**
     * Replace ACL Async giving a listener to handle the asynchronous response.
     *
     * @param permissions the permissions
     * @param listener    the listener to be called on complete or on error.
     */
    public void replaceACLAsync(RalrinexPermissions permissions, final RalrinexListener<RalrinexPermissions> listener) {

        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String endPoint;

        if (occ)
            endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "/acl";
        else
            endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id + "/acl";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        JSONObject jsob = permissions.toJSON();
        if (occ)
            try {
                jsob.put("version", version);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        params.add(new BasicNameValuePair("json", jsob.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, endPoint, headers, params, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on replaceACL " + error);
                        listener.onError(error);
                    }

                }

                @Override
                public void onComplete(String restResponse) {
                    if (listener != null) {
                        Logger.i(TAG, "replaceACL Complete. Response" + restResponse);
                        RalrinexPermissions newACL = RalrinexPermissions.parseRestResponse(restResponse);
                        setPermissions(newACL);

                        if (isOcc()) {
                            try {
                                JSONObject responseJson = new JSONObject(restResponse);
                                version = responseJson.getInt("version");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onComplete(new RalrinexResponse<RalrinexPermissions>(200, newACL));
                    }

                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, e.getMessage()));
            }
        }

    }

    public RalrinexResult<RalrinexPermissions> getACL() {
        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String endPoint;

        if (occ)
            endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "/acl";
        else
            endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id + "/acl";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, endPoint, headers, null);

        RalrinexResult<RalrinexPermissions> result;
        if (KRestClient.isBatchEnabled()) {
            return null;
        }
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Get ACL response: " + rawResponse.getResult());
            RalrinexPermissions newACL = RalrinexPermissions.parseRestResponse(rawResponse.getResult());
            this.setPermissions(newACL);
            if (isOcc()) {
                try {
                    JSONObject responseJson = new JSONObject(rawResponse.getResult());
                    version = responseJson.getInt("version");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = new RalrinexResult<RalrinexPermissions>(false, newACL, null);
        } else {
            Logger.e(TAG, "Get ACL response: " + rawResponse.getErrorResult().toString());
            result = new RalrinexResult<RalrinexPermissions>(true, null, rawResponse.getErrorResult());
        }


        return result;
    }

    /**
     * Gets this entity permissions (ACL) from the Ralrinex server asynchronously.
     * Once the process finished, at the provided listener, it will return a
     * RalrinexPermission object instance to be handled. You are also able to see the
     * permissions on the current entity instance that was called.
     *
     * @param listener the a listener to be called once the load is done, it should
     *                 implement the onComplete or onError functions to handle the
     *                 response.
     */
    public void getACLAsync(final RalrinexListener<RalrinexPermissions> listener) {

        final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String endPoint;

        if (occ)
            endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id + "/acl";
        else
            endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id + "/acl";

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, endPoint, headers, null, new KRestListener() {

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on getACL " + error);
                        listener.onError(error);
                    }

                }

                @Override
                public void onComplete(String restResponse) {
                    if (listener != null) {
                        Logger.i(TAG, "getACL Complete. Response" + restResponse);
                        // Unlike the synchronous getACL, this path does not refresh the version
                        // for OCC entities.
                        RalrinexPermissions acl = RalrinexPermissions.parseRestResponse(restResponse);
                        setPermissions(acl);
                        listener.onComplete(new RalrinexResponse<RalrinexPermissions>(200, acl));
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
     * Replace the entity will erase all properties stored in the server for this
     * entity. Be careful when you want to just save or modify one specific
     * property.
     *
     * @return a RalrinexResult the success or error with the entity instance. You
     * should use the getResult() to get the successfull result with the entity
     * instance.
     */
    public RalrinexResult<RalrinexEntity> replace() {
        RalrinexResult<RalrinexEntity> result;

        if (Utils.isValidString(type) && Utils.isValidString(id)) {

            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

            JSONObject jsob = dataToJson();
            ArrayList<NameValuePair> params = null;
            if (jsob != null) {
                if (occ) {
                    try {
                        jsob.put("version", version);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("json", jsob.toString()));
            } else {
                return new RalrinexResult<RalrinexEntity>(true, null, new RalrinexError(-1, 3, "Custom data is not valid JSON."));
            }

            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, endPoint, headers, params);

            if (KRestClient.isBatchEnabled()) {
                return null;
            }

            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Replace entity response: " + rawResponse.getResult());

                // On success the server response overwrites id, version, timestamps, acl and
                // custom data on this same instance, which is also returned as the result.
                this.parseRestResponse(rawResponse.getResult());

                result = new RalrinexResult<RalrinexEntity>(false, this, null);
            } else {
                Logger.e(TAG, "Replace entity response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<RalrinexEntity>(true, null, rawResponse.getErrorResult());
            }


        } else {
            result = new RalrinexResult<RalrinexEntity>(true, null, new RalrinexError(-1, 3, "A valid type and id are required."));
        }


        return result;
    }

    /**
     * Replace this entity on the Ralrinex server asynchronously. The listener
     * receives the RalrinexEntity instance.
     *
     * @param listener a RalrinexListener<RalrinexEntity> to handle the response
     *                 asynchronously showing a success or error result.
     */
    public void replaceAsync(final RalrinexListener<RalrinexEntity> listener) {

        if (Utils.isValidString(type) && Utils.isValidString(id)) {

            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type + "/" + id;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type + "/" + id;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            JSONObject jsob = dataToJson();
            ArrayList<NameValuePair> params = null;
            if (jsob != null) {
                if (occ) {
                    try {
                        jsob.put("version", version);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("json", jsob.toString()));
            } else {
                if (listener != null) listener.onError(new RalrinexError(-1, 3, "Custom data is not valid JSON."));
                return;
            }

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.PUT, endPoint, headers, params, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on replace " + error);
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(String restResponse) {
                        parseRestResponse(restResponse);
                        if (listener != null) {
                            Logger.i(TAG, "replace Complete. Response" + restResponse);
                            listener.onComplete(new RalrinexResponse<RalrinexEntity>(200, RalrinexEntity.this));
                        }

                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }

        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type and id are required."));
            }
        }

    }

    /**
     * Saves a new instance of the RalrinexEntity to be stored at the Ralrinex
     * server.
     *
     * @return a RalrinexResult with the success or error result of this RalrinexEntity.
     * You should use the getResult() to get the successfull result with the
     * entity instance.
     */
    public RalrinexResult<RalrinexEntity> save() {
        RalrinexResult<RalrinexEntity> result;

        if (Utils.isValidString(type)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            JSONObject map = dataToJson();
            if (map == null) {
                return new RalrinexResult<RalrinexEntity>(true, null, new RalrinexError(-1, 3, "Custom data is not valid JSON."));
            }

            // An existing non-empty id is sent so the server stores the entity under it. Otherwise
            // the server assigns one, read back by parseRestResponse.
            if (id != null && !id.equals("")) {

                try {
                    map.put("id", id);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

            if (getPermissions() != null) {

                try {
                    // Permissions travel inside the saved body under "acl", the same key
                    // parseRestResponse strips back out.
                    map.put("acl", getPermissions().toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            ArrayList<NameValuePair> params = null;
            if (map != null) {
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("json", map.toString()));
            }

            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, endPoint, headers, params);

            if (KRestClient.isBatchEnabled()) {
                return null;
            }

            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Save entity response: " + rawResponse.getResult());
                this.parseRestResponse(rawResponse.getResult());

                result = new RalrinexResult<RalrinexEntity>(false, this, null);
            } else {
                Logger.e(TAG, "Save entity response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<RalrinexEntity>(true, null, rawResponse.getErrorResult());
            }

        } else {
            // Only the type is checked for save; the message mentions id, but an id is optional
            // here.
            result = new RalrinexResult<RalrinexEntity>(true, null, new RalrinexError(-1, 3, "A valid type and id are required."));
        }


        return result;
    }

    /**
     * Save this entity as an entity at the Ralrinex server asynchronously. You
     * will get the RalrinexEntity instance with a new id at the listener.
     *
     * @param listener a RalrinexListener<RalrinexEntity> to handle the response
     *                 asynchronously showing a success or error result.
     */
    public void saveAsync(final RalrinexListener<RalrinexEntity> listener) {

        if (Utils.isValidString(type)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + type;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + type;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            JSONObject map = dataToJson();
            if (map == null) {
                if (listener != null) listener.onError(new RalrinexError(-1, 3, "Custom data is not valid JSON."));
                return;
            }

            if (id != null && !id.equals("")) {

                try {
                    map.put("id", id);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

            if (getPermissions() != null) {

                try {
                    map.put("acl", getPermissions().toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            ArrayList<NameValuePair> params = null;
            if (map != null) {
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("json", map.toString()));
            }

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.POST, endPoint, headers, params, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on save entity " + error);
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(String restResponse) {
                        parseRestResponse(restResponse);
                        if (listener != null) {
                            Logger.i(TAG, "save entity Complete. Response" + restResponse);
                            listener.onComplete(new RalrinexResponse<RalrinexEntity>(200, RalrinexEntity.this));
                        }
                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }

        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type is requiered."));
            }
        }

    }

    /**
     * Query for an entity or the whole set an entity type information. You must
     * write a RalrinexQuery to process.
     *
     * @param type the type or name of this entity type on the Ralrinex server. This
     *             used in queries over the server to filter by type of entity.
     * @param q    a valid query with the field you want to reach.
     * @param occ  A Boolean that will let you know if the query is for OCC enabled
     *             Entities or not.
     * @return array entities with the results obtained.
     */
    public static RalrinexResult<ArrayList<RalrinexEntity>> query(String type, RalrinexQuery q, boolean occ) {
        RalrinexResult<ArrayList<RalrinexEntity>> result;

        if (Utils.isValidString(type)) {
            final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String RELATIVE_API_URL = ENDPOINT;

            if (occ)
                RELATIVE_API_URL = ENDPOINT + "/entities-occ/" + type + "/queryTwo";
            else
                RELATIVE_API_URL = ENDPOINT + "/entities/" + type + "/queryTwo";

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // The query is sent as its toString() text in the "json" form field. A null q throws
            // before any request is made.
            params.add(new BasicNameValuePair("json", q.toString()));

            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers, params);
            if (KRestClient.isBatchEnabled()) {
                return null;
            }
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Query entities response: " + rawResponse.getResult());
                ArrayList<RalrinexEntity> entities = new ArrayList<RalrinexEntity>();

                parseRestListResponse(entities, rawResponse.getResult(), type, occ);
                result = new RalrinexResult<ArrayList<RalrinexEntity>>(false, entities, null);
            } else {
                Logger.e(TAG, "Query entities response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<ArrayList<RalrinexEntity>>(true, null, rawResponse.getErrorResult());
            }

        } else {
            result = new RalrinexResult<ArrayList<RalrinexEntity>>(true, null, new RalrinexError(-1, 3, "A valid type and is are required."));
        }

        return result;
    }

    /**
     * Query async. Used to Query for an entity or the whole set entity type
     * information. You must to write a RalrinexQuery to process.
     *
     * @param type     the type or name of this entity type on the Ralrinex server. This
     *                 used in queries over the server to filter by type of entity.
     * @param q        a valid query with the field you want to reach.
     * @param occ      A Boolean that will let you know if the query is for OCC enabled
     *                 Entities or not.
     * @param listener the a listener to be called and handle the onComplete or
     *                 onError at the asynchronous operation.
     */
    public static void queryAsync(final String type, RalrinexQuery q, final boolean occ, final RalrinexListener<ArrayList<RalrinexEntity>> listener) {

        if (Utils.isValidString(type)) {
            final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String RELATIVE_API_URL = ENDPOINT;

            if (occ)
                RELATIVE_API_URL = ENDPOINT + "/entities-occ/" + type + "/queryTwo";
            else
                RELATIVE_API_URL = ENDPOINT + "/entities/" + type + "/queryTwo";

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("json", q.toString()));

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers, params, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on query Entities " + error);
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(final String restResponse) {
                        if (listener != null) {
                            Logger.i(TAG, "query Entities Complete. Response " + restResponse);
                            // The REST listener reports an empty reply as the string "204". That
                            // case completes immediately with an empty list and status 204.
                            if (!restResponse.equals("204")) {
                                // Parse on a worker thread and deliver the result through the handler
                                final ArrayList<RalrinexEntity> result = new ArrayList<RalrinexEntity>();
                                // The Handler is created on the thread running onComplete and
                                // binds to that thread's Looper. The listener is then called back
                                // on that thread after parsing on the worker thread finishes.
                                final Handler handler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == 1) {
                                            listener.onComplete(new RalrinexResponse<ArrayList<RalrinexEntity>>(200, result));
                                        }
                                        return true;
                                    }
                                });

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // result is filled on the worker thread and handed to the
                                        // listener only after the message is sent, so the listener
                                        // sees the completed list.
                                        parseRestListResponse(result, restResponse, type, occ);
                                        handler.sendEmptyMessage(1);
                                    }
                                }).start();
                            } else {
                                listener.onComplete(new RalrinexResponse<ArrayList<RalrinexEntity>>(204, new ArrayList<RalrinexEntity>()));
                            }

                        }
                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type is required."));
                Logger.e(TAG, "onError on get A valid type is required.");
            }
        }

    }

    /**
     * Count the entities according to a query set by the developer.
     *
     * @param type the type or name of this entity type on the Ralrinex server. This
     *             used in queries over the server to filter by type of entity.
     * @param q    a valid query with the field you want to reach.
     * @param occ  A Boolean that will let you know if the query is for OCC enabled
     *             Entities or not.
     * @return a RalrinexResult with the number of coincidences or error result.
     */
    public static RalrinexResult<Integer> count(String type, RalrinexQuery q, boolean occ) {
        RalrinexResult<Integer> result;

        if (Utils.isValidString(type)) {
            final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String RELATIVE_API_URL = ENDPOINT;

            if (occ)
                RELATIVE_API_URL = ENDPOINT + "/entities-occ/" + type + "/queryTwo";
            else
                RELATIVE_API_URL = ENDPOINT + "/entities/" + type + "/queryTwo";

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            // The caller's query object is mutated to COUNT, so reusing it later for a normal
            // query keeps the COUNT type.
            q.setType(RalrinexQuery.QueryType.COUNT);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("json", q.toString()));

            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers, params);
            if (KRestClient.isBatchEnabled()) {
                return null;
            }
            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Count entities response: " + rawResponse.getResult());
                try {
                    JSONObject responseObj = new JSONObject(rawResponse.getResult());
                    // The count is read from the "count" key. A missing key or unparsable body
                    // becomes an error result with code -1 rather than an exception.
                    result = new RalrinexResult<Integer>(false, responseObj.getInt("count"), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new RalrinexResult<Integer>(true, null, new RalrinexError(-1, -1, e.getMessage()));
                }


            } else {
                Logger.e(TAG, "Count entities response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<Integer>(true, null, rawResponse.getErrorResult());
            }


        } else {
            result = new RalrinexResult<Integer>(true, null, new RalrinexError(-1, 3, "A valid type and is are required."));
        }

        return result;
    }

    /**
     * Count the entities according to a query set by the developer. This
     * operation is done asynchronously.
     *
     * @param type     the type or name of this entity type on the Ralrinex server. This
     *                 used in queries over the server to filter by type of entity.
     * @param q        a valid query with the field you want to reach.
     * @param occ      A Boolean that will let you know if the query is for OCC enabled
     *                 Entities or not.
     * @param listener the a listener to be called and handle the onComplete or
     *                 onError at the asynchronous operation.
     */
    public static void countAsync(String type, RalrinexQuery q, boolean occ, final RalrinexListener<Integer> listener) {

        if (Utils.isValidString(type)) {
            final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String RELATIVE_API_URL = ENDPOINT;

            if (occ)
                RELATIVE_API_URL = ENDPOINT + "/entities-occ/" + type + "/queryTwo";
            else
                RELATIVE_API_URL = ENDPOINT + "/entities/" + type + "/queryTwo";

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            q.setType(RalrinexQuery.QueryType.COUNT);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("json", q.toString()));

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.POST, RELATIVE_API_URL, headers, params, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on count Entities " + error);
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(final String restResponse) {

                        Logger.e(TAG, "count complete. Response: " + restResponse);
                        if (listener != null) {
                            try {
                                JSONObject responseObj = new JSONObject(restResponse);
                                listener.onComplete(new RalrinexResponse<Integer>(200, responseObj.getInt("count")));
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onError(new RalrinexError(-1, -1, e.getMessage()));
                            }

                        }

                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type is required."));
                Logger.e(TAG, "onError on count A valid type is required.");
            }
        }

    }

    /**
     * Gets the stored information for a specific entity on the Ralrinex server.
     * You just need to have the entity type set to simplify the search.
     *
     * @param entityType The entity type or collection name to be used to store the
     *                   enttiy information.
     * @param entityid   The id of the entity, It should be a string that defines a
     *                   generated ID at the server.
     * @return a RalrinexResult object with the entity data. You must get the
     * response using the getResult() function on the RalrinexResult
     * instance.
     */
    public RalrinexResult<RalrinexEntity> get(String entityType, String entityid) {
        RalrinexResult<RalrinexEntity> result;

        if (Utils.isValidString(entityType) && Utils.isValidString(entityid)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            // The endpoint choice uses this instance's occ flag, not the fetched entity's, so the
            // caller must construct the instance with the matching flag.
            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + entityType + "/" + entityid;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + entityType + "/" + entityid;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
            RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, endPoint, headers, null);

            if (KRestClient.isBatchEnabled()) {
                return null;
            }

            if (!rawResponse.hasError()) {
                Logger.i(TAG, "Get entity response: " + rawResponse.getResult());
                this.parseRestResponse(rawResponse.getResult());
                // The type is set after parsing, since the server response carries no type and
                // parseRestResponse leaves it unchanged.
                this.setEntityType(entityType);
                result = new RalrinexResult<RalrinexEntity>(false, this, null);
            } else {
                Logger.e(TAG, "Get entity response: " + rawResponse.getErrorResult().toString());
                result = new RalrinexResult<RalrinexEntity>(true, null, rawResponse.getErrorResult());
            }

        } else {
            result = new RalrinexResult<RalrinexEntity>(true, null, new RalrinexError(-1, 3, "A valid type and is are required."));
        }


        return result;
    }

    /**
     * Gets the stored information for a specific entity on the Ralrinex server. It
     * will handle the operation asynchronous. You should handle the response in a
     * RalrinexListener instance.
     *
     * @param entityType the entity type
     * @param id         the id of the entity to get.
     * @param listener   the RalrinexListener that will handle the response through the
     *                   onComplete handler.
     */
    public void getAsync(String entityType, String id, final RalrinexListener<RalrinexEntity> listener) {

        if (Utils.isValidString(entityType) && Utils.isValidString(id)) {
            final String RELATIVE_API_URL = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
            String endPoint;

            if (occ)
                endPoint = RELATIVE_API_URL + "/entities-occ/" + entityType + "/" + id;
            else
                endPoint = RELATIVE_API_URL + "/entities/" + entityType + "/" + id;

            ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.GET, endPoint, headers, null, new KRestListener() {

                    @Override
                    public void onError(RalrinexError error) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on get " + error);
                            listener.onError(error);
                        }

                    }

                    @Override
                    public void onComplete(final String restResponse) {
                        if (listener != null) {
                            Logger.i(TAG, "get Complete. Response " + restResponse);
                            // Handler that delivers the result once parsing has finished
                            final Handler handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.what == 1) {
                                        listener.onComplete(new RalrinexResponse<RalrinexEntity>(200, RalrinexEntity.this));
                                    }
                                    return true;
                                }
                            });

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Parsing writes this instance's fields on the worker thread.
                                    // Reading the entity before the listener fires may observe
                                    // partial updates.
                                    parseRestResponse(restResponse);
                                    setEntityType(entityType);
                                    handler.sendEmptyMessage(1);
                                }
                            }).start();


                        }

                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else {
            if (listener != null) {
                listener.onError(new RalrinexError(-1, 3, "A valid type and id are required."));
                Logger.e(TAG, "onError on get A valid type and id are required.");
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is a contract with the Parcel constructor. Add new fields at the end on
     * both sides together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings may be null, but a null id is written as "". The round trip therefore
        // turns null into "", and save() then treats it as "no id".
        if (id != null)
            dest.writeString(id);
        else
            dest.writeString("");
        dest.writeString(type);
        Bundle mbundle = new Bundle();
        // An empty HashMap is stored instead of null so the reading side always gets a map back.
        if (customData != null && !customData.isEmpty())
            mbundle.putSerializable("map", customData);
        else
            mbundle.putSerializable("map", new HashMap<Object, Object>());
        dest.writeBundle(mbundle);
        dest.writeParcelable(permissions, 0);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        // Written as Serializable (a boxed Boolean), matching the cast in the Parcel constructor.
        // Switching to writeInt needs the reader changed too.
        dest.writeSerializable(occ);
        dest.writeInt(version);
        dest.writeLong(expireAt);

    }

    public static final Parcelable.Creator<RalrinexEntity> CREATOR = new Parcelable.Creator<RalrinexEntity>() {
        public RalrinexEntity createFromParcel(Parcel in) {
            return new RalrinexEntity(in);
        }

        public RalrinexEntity[] newArray(int size) {
            return new RalrinexEntity[size];
        }
    };


}
