package com.ralrinex.org.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralrinex.org.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralrinex authentication node.
 *
 */
public class RalrinexAuthNode implements Parcelable {

    private AuthType        type;
    private String          email;
    private String          password;
    private String          validationCode;
    private String          facebookId;
    private String          facebookToken;
    private String          accessToken;
    private String          internalId;
    private long            creationDate;
    private long            updateDate;

    /**
     * Constructor
     */
    public RalrinexAuthNode() {
        // The default node is INTERNAL_TOKEN with all string fields null.
        type = AuthType.INTERNAL_TOKEN;
    }

    /**
     * Constructor
     *
     * @param in The parcel to create a new authentication node
     */
    public RalrinexAuthNode(Parcel in){
        // unpack the data
        type = (AuthType) in.readSerializable();
        // Reads in exactly the order writeToParcel writes: type, two longs, then seven strings.
        // Any change must be made on both sides.
        creationDate = in.readLong();
        updateDate = in.readLong();
        email = in.readString();
        password = in.readString();
        validationCode = in.readString();
        facebookId = in.readString();
        facebookToken = in.readString();
        accessToken = in.readString();
        internalId = in.readString();
    }

    /**
     * Constructor. For Facebook data
     *
     * @param id    The unique Facebook identifier
     * @param token The access token for the user in Facebook
     */
    public RalrinexAuthNode(String id, String token) {
        type = AuthType.FACEBOOK;
        facebookId = id;
        facebookToken = token;
    }

    /**
     * Constructor. For Facebook data
     *
     * @param id           The unique Facebook identifier
     * @param token        The access token for the user in Facebook
     * @param creationDate The creation date for this node in the KSO server
     * @param updateDate   The update date for this node in the KSO server
     */
    public RalrinexAuthNode(String id, String token, long creationDate, long updateDate) {
        type = AuthType.FACEBOOK;
        this.creationDate = creationDate;
        this.updateDate = updateDate;
        facebookId = id;
        facebookToken = token;
    }

    /**
     * Constructor. For Email or internal token data
     *
     * @param emailOrToken The two kind of strings needed to build the different types of node valid for Ralrinex
     *
     * <ul>
     *     <li>EMAIL</li>
     *     <li>INTERNAL_TOKEN</li>
     * </ul>
     *
     * @throws IOException If emailOrToken is neither an email nor an internal token string
     *                     (which starts with "xuser_" and contains a digit after it)
     */
    public RalrinexAuthNode(String emailOrToken) throws IOException {
        if (Utils.isValidEmail(emailOrToken)) {
            // Email
            type = AuthType.EMAIL;
            email = emailOrToken;
        } else if (emailOrToken.startsWith("xuser_") &&
                      emailOrToken.replace("xuser_", "").matches(".*[0-9].*")) {
            // Internal token
            type = AuthType.INTERNAL_TOKEN;
            accessToken = emailOrToken;
        } else {
            // Input that is neither a valid email nor a valid token is rejected with an
            // IOException.
            throw new IOException("Wrong email or accessToken");
        }
    }

    /**
     * Constructor. For Email data
     *
     * @param email        The email data to store in KSO server
     * @param creationDate The creation date for this node in the KSO server
     * @param updateDate   The update date for this node in the KSO server
     *
     * @throws IOException If email is invalid
     */
    public RalrinexAuthNode(String email, long creationDate, long updateDate) throws IOException {
        // This check runs before any field is set, so a rejected email leaves no partly built
        // node.
        if (!Utils.isValidEmail(email)) {
            throw new IOException("Wrong email or accessToken");
        }
        type = AuthType.EMAIL;
        this.email = email;
        this.updateDate = updateDate;
        this.creationDate = creationDate;
    }

    /**
     * Constructor. For Internal Token Authentication
     *
     * @param creationDate The creation date for this node in the KSO server
     * @param updateDate   The update date for this node in the KSO server
     */
    public RalrinexAuthNode(long creationDate, long updateDate) {
        type = AuthType.INTERNAL_TOKEN;
        this.updateDate = updateDate;
        this.creationDate = creationDate;
    }

    /**
     * Adds the password when an email is used to init the node. NOTE: Just for email type
     *
     * @param password The password to be set.
     */
    public void addPassword(String password) {
        this.password = password;
    }

    /**
     * Adds the validation code when an email is used to init the node. NOTE: Just for email type
     *
     * @param validationCode The validation code to be set.
     */
    public void addValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    /**
     * Adds the internal token when app internal token is used to init the node.
     *
     * @param appInternalToken The internal app token to be set.
     */
    public void addAppInternalToken(String appInternalToken) {
        this.accessToken = appInternalToken;
    }

    /**
     * Adds the internal user id when app internal token is used to init the node.
     *
     * @param internalId The internal user identifier
     */
    public void addAppInternalId(String internalId) {
        this.internalId = internalId;
    }

    public JSONObject toJson(){
        Map<String, Object> map = new HashMap<>();

        // INTERNAL_TOKEN_TWO matches no case, so it yields an empty JSON object.
        switch (type){
            case FACEBOOK:
                map.put("uid", facebookId);
                map.put("accessToken", facebookToken);
                break;
            case EMAIL:
                map.put("email", email);

                // Null and empty passwords or validation codes are both left out of the JSON, not
                // sent as empty values.
                if ((password != null) && (!password.equals(""))) {
                    map.put("password", password);
                }
                if ((validationCode != null) && (!validationCode.equals(""))) {
                    map.put("validationCode", validationCode);
                }
                break;
            case INTERNAL_TOKEN:
                map.put("accessToken", accessToken);
                map.put("userId", internalId);
                break;
        }
        // The map goes through Gson before JSONObject, so the result comes from Gson's output.
        // Gson omits null map values by default, so a null uid or accessToken is left out.
        String jsonFixed = new Gson().toJson(map);
        JSONObject jsData = null;
        try {
            jsData = new JSONObject(jsonFixed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsData;
    }

    @Override
    public String toString() {
        String resp = "AuthNode [";
        resp += (type != null) ? ("type=" + type + ",") : "";
        resp += (creationDate != 0) ? ("creationDate=" + String.valueOf(creationDate) + ", ") : "";
        resp += (updateDate != 0) ? ("updateDate=" + String.valueOf(updateDate) + ", ") : "";

        // A null type makes this switch throw a NullPointerException, despite the null check on
        // type just above.
        switch (type){
            case FACEBOOK:
                resp += (facebookId != null) ? ("facebookId=" + facebookId + ", ") : "";
                resp += (facebookToken != null) ? ("facebookToken=***") : "";
                resp += "]";
                break;
            case EMAIL:
                resp += (email != null) ? ("email=" + email) : "";
                resp += ((password != null) && (!password.equals("")))
                        ? (", password=***") : "";
                resp += ((validationCode != null) && (!validationCode.equals("")))
                        ? (", validationCode=***") : "";
                resp += "]";
                break;
            case INTERNAL_TOKEN:
                resp += ((accessToken != null) && (!accessToken.equals("")))
                        ? ("accessToken=***") : "";
                resp += ((internalId != null) && (!internalId.equals("")))
                        ? (", userId=" + internalId) : "";
                resp += "]";
                break;
        }
        return resp;
    }

    /**
     * @return The authentication type. {@link AuthType}
     */
    public AuthType getType() {
        return type;
    }

    /**
     * Sets the authentication type. {@link AuthType}
     * @param type The authentication type to set
     */
    public void setType(AuthType type) {
        this.type = type;
    }

    /**
     * @return Date when this node was created in the server in milliseconds from 1970
     */
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the date when this node was created in the server.
     *
     * @param creationDate The data to set for creationDate attribute in milliseconds from 1970
     */
    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return Date when this node was updated in the server in milliseconds from 1970
     */
    public long getUpdateDate() {
        return updateDate;
    }

    /**
     * Sets the date when this node was updated in the server.
     *
     * @param updateDate The data to set for updateDate attribute in milliseconds from 1970
     */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * @return The email for email authentication if exist, otherwise {@code null}
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the email for email authentication
     *
     * @param email The email to set for the email authentication
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The password for email authentication if exist, otherwise {@code null}.
     *         This password will be only available for email authentication
     *         ({@link RalrinexAuthNode#getType()} == EMAIL)
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password for email authentication. This password will be only used for email
     * authentication ({@link RalrinexAuthNode#getType()} == EMAIL)
     *
     * @param password The password to set for the email authentication
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return The Facebook identifier for Facebook authentication if exist,
     *         otherwise {@code null}. This identifier will be only available for Facebook
     *         authentication ({@link RalrinexAuthNode#getType()} == FACEBOOK).
     */
    public String getFacebookId() {
        return facebookId;
    }

    /**
     * Sets the identifier for Facebook authentication. This attribute will be only used for
     * Facebook authentication ({@link RalrinexAuthNode#getType()} == FACEBOOK)
     *
     * @param  facebookId The Facebook identifier to set
     */
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * @return The Facebook access token for Facebook authentication if exist,
     *         otherwise {@code null}. This access token will be only available
     *         for Facebook authentication ({@link RalrinexAuthNode#getType()} == FACEBOOK)
     */
    public String getFacebookToken() {
        return facebookToken;
    }

    /**
     * Sets the Facebook access token for Facebook authentication. This attribute will be only
     * used for Facebook authentication ({@link RalrinexAuthNode#getType()} == FACEBOOK)
     *
     * @param  facebookToken The Facebook access token to set
     */
    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    /**
     * @return The internal access token for App Internal authentication if exist,
     *         otherwise {@code null}. This internal access token will be only available
     *         for App internal authentication ({@link RalrinexAuthNode#getType()} == INTERNAL_TOKEN)
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Sets the internal access token for AppInternal authentication. This attribute will be only
     * used for App internal authentication  ({@link RalrinexAuthNode#getType()} == INTERNAL_TOKEN)
     *
     * @param  accessToken The internal access token to set
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return The internal identifier for App Internal login if exist,
     *         otherwise {@code null}. This internal identifier will be only available
     *         for App Internal login ({@link RalrinexAuthNode#getType()} == INTERNAL_TOKEN)
     */
    public String getInternalId() {
        return internalId;
    }

    /**
     * Sets the internal id for App Internal login. This attribute will be only
     * used for App Internal login authentication  ({@link RalrinexAuthNode#getType()} == INTERNAL_TOKEN)
     *
     * @param  internalId The internal identifier to set
     */
    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    /**
     * Enum with the different types of authentication
     * <ul>
     *     <li>EMAIL: Email based identification</li>
     *     <li>FACEBOOK: Facebook based identification</li>
     *     <li>INTERNAL_TOKEN: Identification based in KSO, it uses accessToken.</li>
     * </ul>
     *
     * Each type of this enumerator will have different valid attributes:
     *
     * <table border=1 cellpadding=0 cellspacing=0
     *        style='border-collapse:collapse;table-layout:fixed;width:516pt'>
     *
     *  <tr>
     *      <td width=100 class=xl70 style='border:solid windowtext 1.0pt'></td>
     *      <td width=184 colspan=1 class=xl69 style='border:solid windowtext 1.0pt'>EMAIL</td>
     *      <td width=119 colspan=1 class=xl69 style='border:solid windowtext 1.0pt'>FACEBOOK</td>
     *      <td width=112 colspan=1 class=xl69 style='border:solid windowtext 1.0pt'>INTERNAL_TOKEN</td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>email</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>password</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>validationCode</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>uid</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>accessToken</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>userId</td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'></td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>creationDate</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *  </tr>
     *  <tr style='page-break-inside:avoid;height:.55cm'>
     *      <td class=xl83 style='height:.55cm;border-top:none'>updateDate</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *      <td class=xl71 style='border-top:none;border-left:none'>X</td>
     *  </tr>
     * </table>
     */
    public enum AuthType {
        EMAIL,
        FACEBOOK,
        INTERNAL_TOKEN,
        /**
         * This value has no branch in toJson or toString, so such nodes give an empty JSON object
         * and an unterminated "[" string.
         */
        INTERNAL_TOKEN_TWO
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null, so getters return null after unparcelling too.
        dest.writeSerializable(type);
        dest.writeLong(creationDate);
        dest.writeLong(updateDate);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(validationCode);
        dest.writeString(facebookId);
        dest.writeString(facebookToken);
        dest.writeString(accessToken);
        dest.writeString(internalId);
    }

    public static final Parcelable.Creator<RalrinexAuthNode> CREATOR = new Parcelable.Creator<RalrinexAuthNode>() {
        public RalrinexAuthNode createFromParcel(Parcel in) {
            return new RalrinexAuthNode(in);
        }

        public RalrinexAuthNode[] newArray(int size) {
            return new RalrinexAuthNode[size];
        }
    };
}
