/*
 * Holds one app user and moves it three ways: to and from a SQLite row, keyed by the nested
 * Contract column names, and across Android parcels. setDataFromCursor and getContentValues each
 * call the BaseEntity version first and then handle this class's own columns. The Parcel
 * constructor and writeToParcel carry the same values plus the id, in one fixed order. Booleans
 * become 0 or 1 both in the table and in the parcel. isAnonymous judges from three identifier
 * strings whether the user has a full session.
 */
package com.evsatix.ppapp.Model.Entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class User extends BaseEntity implements Parcelable {

    /**
     * Every field here except validationCode has a Contract column, a line in setDataFromCursor,
     * one in getContentValues and a slot in both parcel methods, so a new field must be added in
     * all five places or it is dropped on one of those paths.
     */
    private String ralrinexId;
    private String name;
    private String phone;
    private String state;
    private boolean isSympathizer;
    private boolean isAffiliated;
    private String affiliatedNumber;
    private String twitter_id;
    private String twitterOAuthToken;
    private String twitterOAuthTokenSecret;
    private String sessionToken;
    private String internalToken2;
    private String profileImageUrl;
    private boolean validated;
    private String twitter_screenName;
    // A random code, kept by UserRepository in the app settings rather than in the user table.
    private String validationCode;

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getRalrinexId() {
        return ralrinexId;
    }

    public void setRalrinexId(String ralrinexId) {
        this.ralrinexId = ralrinexId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isSympathizer() {
        return isSympathizer;
    }

    public void setIsSympathizer(boolean isSympathizer) {
        this.isSympathizer = isSympathizer;
    }

    public boolean isAffiliated() {
        return isAffiliated;
    }

    public void setIsAffiliated(boolean isAffiliated) {
        this.isAffiliated = isAffiliated;
    }

    public String getAffiliatedNumber() {
        return affiliatedNumber;
    }

    public void setAffiliatedNumber(String affiliatedNumber) {
        this.affiliatedNumber = affiliatedNumber;
    }

    public String getTwitter_id() {
        return twitter_id;
    }

    public void setTwitter_id(String twitter_id) {
        this.twitter_id = twitter_id;
    }

    public String getTwitter_screenName() {
        return twitter_screenName;
    }

    public void setTwitter_screenName(String twitter_screenName) {
        this.twitter_screenName = twitter_screenName;
    }

    public String getTwitterOAuthToken() {
        return twitterOAuthToken;
    }

    public void setTwitterOAuthToken(String twitterOAuthToken) {
        this.twitterOAuthToken = twitterOAuthToken;
    }

    public String getTwitterOAuthTokenSecret() {
        return twitterOAuthTokenSecret;
    }

    public void setTwitterOAuthTokenSecret(String twitterOAuthTokenSecret) {
        this.twitterOAuthTokenSecret = twitterOAuthTokenSecret;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getInternalToken2() {
        return internalToken2;
    }

    public void setInternalToken2(String internalToken2) {
        this.internalToken2 = internalToken2;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * Returns true when any one of the three identifiers is null, so a user with an id and a
     * session token but no internal token still counts as anonymous; an empty string is not
     * treated as missing.
     */
    public boolean isAnonymous() {
        return getRalrinexId() == null || getSessionToken() == null || getInternalToken2() == null;
    }

    /**
     * The default name satisfies the NOT NULL name column for a user saved before a real name is
     * set; the boolean fields start false, which getContentValues writes as 0 into their NOT NULL
     * integer columns.
     */
    public User() {
        super();
        setName("Anonymous");
        setPhone("<Unavailable>");
        setValidated(false);
    }

    /*************************************** ENTITY *****************************************/
    @Override
    public void setDataFromCursor(Cursor c) {
        // Lets BaseEntity fill its part from the same row before this class reads its own columns.
        super.setDataFromCursor(c);
        // Columns are looked up by name, so the order of the query's projection does not matter,
        // but each Contract column read here must be present; getColumnIndex gives -1 for one that
        // is absent.
        int ralrinexMetaData = c.getColumnIndex(Contract.RALRINEX_ID);
        int nameMetaData = c.getColumnIndex(Contract.NAME);
        int phoneMetaData = c.getColumnIndex(Contract.PHONE);
        int stateMetaData = c.getColumnIndex(Contract.STATE);
        int isSympathizerMetaData = c.getColumnIndex(Contract.IS_SYMPATHIZER);
        int isAffiliatedMetaData = c.getColumnIndex(Contract.IS_AFFILIATED);
        int affiliatedNumberMetaData = c.getColumnIndex(Contract.AFFILIATED_NUMBER);
        int twitterIdMetaData = c.getColumnIndex(Contract.TWITTER_ID);
        int twitterOAuthTokenMetaData = c.getColumnIndex(Contract.TW_OAUTH_TOKEN);
        int twitterOAuthTokenSecretMetaData = c.getColumnIndex(Contract.TW_OAUTH_SECRET);
        int sessionTokenMetaData = c.getColumnIndex(Contract.SESSION_TOKEN);
        int internalToken2MetaData = c.getColumnIndex(Contract.INTERNAL_TOKEN2);
        int profileImageUrlMetaData = c.getColumnIndex(Contract.PROFILE_IMAGE);
        int validatedMetaData = c.getColumnIndex(Contract.VALIDATED);
        int twitterScreenNameMetaData = c.getColumnIndex(Contract.TWITTER_SCREEN_NAME);
        setRalrinexId(c.getString(ralrinexMetaData));
        setName(c.getString(nameMetaData));
        setPhone(c.getString(phoneMetaData));
        setState(c.getString(stateMetaData));
        // Any nonzero stored value reads as true, so 1 or 2 both give true and only 0 gives false.
        setIsSympathizer(c.getInt(isSympathizerMetaData) != 0);
        setIsAffiliated(c.getInt(isAffiliatedMetaData) != 0);
        setAffiliatedNumber(c.getString(affiliatedNumberMetaData));
        setTwitter_id(c.getString(twitterIdMetaData));
        setTwitterOAuthToken(c.getString(twitterOAuthTokenMetaData));
        setTwitterOAuthTokenSecret(c.getString(twitterOAuthTokenSecretMetaData));
        setSessionToken(c.getString(sessionTokenMetaData));
        setInternalToken2(c.getString(internalToken2MetaData));
        setProfileImageUrl(c.getString(profileImageUrlMetaData));
        setValidated(c.getInt(validatedMetaData) != 0);
        setTwitter_screenName(c.getString(twitterScreenNameMetaData));
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from BaseEntity's values, so this method only adds this class's columns on top.
        ContentValues v = super.getContentValues();
        v.put(Contract.RALRINEX_ID, getRalrinexId());
        v.put(Contract.NAME, getName());
        v.put(Contract.PHONE, getPhone());
        v.put(Contract.STATE, getState());
        // Booleans are stored as 1 or 0, the form setDataFromCursor reads back with != 0; for
        // example, a true isAffiliated is written as is_affiliated = 1.
        v.put(Contract.IS_SYMPATHIZER, isSympathizer() ? 1 : 0);
        v.put(Contract.IS_AFFILIATED, isAffiliated() ? 1 : 0);
        v.put(Contract.AFFILIATED_NUMBER, getAffiliatedNumber());
        v.put(Contract.TWITTER_ID, getTwitter_id());
        v.put(Contract.TW_OAUTH_TOKEN, getTwitterOAuthToken());
        v.put(Contract.TW_OAUTH_SECRET, getTwitterOAuthTokenSecret());
        v.put(Contract.SESSION_TOKEN, getSessionToken());
        v.put(Contract.INTERNAL_TOKEN2, getInternalToken2());
        v.put(Contract.PROFILE_IMAGE, getProfileImageUrl());
        v.put(Contract.VALIDATED, isValidated() ? 1 : 0);
        v.put(Contract.TWITTER_SCREEN_NAME, getTwitter_screenName());
        return v;
    }

    /* ********************************************** PARCELABLE METHODS *********************************** */

    private User(Parcel in) {
        // Reads values in exactly the order writeToParcel writes them, ending with the id;
        // changing the order on only one side would put values into the wrong fields. This
        // constructor does not run the public one, so the name and phone defaults are not applied,
        // and validationCode, which is not in the parcel, stays null.
        setRalrinexId(in.readString());
        setName(in.readString());
        setPhone(in.readString());
        setState(in.readString());
        setIsSympathizer(in.readInt() != 0);
        setIsAffiliated(in.readInt() != 0);
        setAffiliatedNumber(in.readString());
        setTwitter_id(in.readString());
        setTwitterOAuthToken(in.readString());
        setTwitterOAuthTokenSecret(in.readString());
        setSessionToken(in.readString());
        setInternalToken2(in.readString());
        setProfileImageUrl(in.readString());
        setValidated(in.readInt() != 0);
        setTwitter_screenName(in.readString());
        setId(in.readLong());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence must match the Parcel constructor: strings and 1/0 ints in the same
        // order, with the id last.
        dest.writeString(getRalrinexId());
        dest.writeString(getName());
        dest.writeString(getPhone());
        dest.writeString(getState());
        dest.writeInt(isSympathizer() ? 1 : 0);
        dest.writeInt(isAffiliated() ? 1 : 0);
        dest.writeString(getAffiliatedNumber());
        dest.writeString(getTwitter_id());
        dest.writeString(getTwitterOAuthToken());
        dest.writeString(getTwitterOAuthTokenSecret());
        dest.writeString(getSessionToken());
        dest.writeString(getInternalToken2());
        dest.writeString(getProfileImageUrl());
        dest.writeInt(isValidated() ? 1 : 0);
        dest.writeString(getTwitter_screenName());
        dest.writeLong(getId());
    }

    /**
     * Android uses this static field to rebuild User objects from parcels; createFromParcel
     * delegates to the private Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Gives the user table and its column names, with _ID inherited from BaseColumns; the cursor
     * and content-value methods use these as keys.
     */
    public final class Contract implements BaseColumns {
        private Contract() {
        }

        public static final String TABLE = "user";
        public static final String RALRINEX_ID = "ralrinex_id";
        public static final String NAME = "name";
        public static final String PHONE = "phone";
        public static final String STATE = "state";
        public static final String IS_SYMPATHIZER = "is_sympathizer";
        public static final String IS_AFFILIATED = "is_affiliated";
        public static final String AFFILIATED_NUMBER = "affiliated_number";
        public static final String TWITTER_ID = "twitter_id";
        public static final String TW_OAUTH_TOKEN = "twitter_oauth_token";
        public static final String TW_OAUTH_SECRET = "twitter_oauth_secret";
        public static final String SESSION_TOKEN = "session_token";
        public static final String INTERNAL_TOKEN2 = "internal_token2";
        public static final String PROFILE_IMAGE = "profile_image";
        public static final String VALIDATED = "validated";
        public static final String TWITTER_SCREEN_NAME = "twitter_screenName";

        /**
         * Because of IF NOT EXISTS, running this statement on a database that already has the
         * table does nothing, so editing the column list here does not change an existing table;
         * _ID is the autoincrement key, and name, both membership flags and validated are NOT
         * NULL.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE +
                " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                RALRINEX_ID + " TEXT, " +
                NAME + " TEXT NOT NULL, " +
                PHONE + " TEXT," +
                STATE + " TEXT," +
                IS_SYMPATHIZER + " INTEGER NOT NULL," +
                IS_AFFILIATED + " INTEGER NOT NULL," +
                AFFILIATED_NUMBER + " TEXT," +
                TWITTER_ID + " TEXT," +
                TW_OAUTH_TOKEN + " TEXT," +
                TW_OAUTH_SECRET + " TEXT," +
                SESSION_TOKEN + " TEXT, " +
                INTERNAL_TOKEN2 + " TEXT, " +
                PROFILE_IMAGE + " TEXT, " +
                VALIDATED + " INTEGER NOT NULL, " +
                TWITTER_SCREEN_NAME + " TEXT);";
    }
}
