/*
 * Model of an action of one of four types, received for a campaign, with a Data payload,
 * expiration date, status and receive time. It has three forms. As a SQLite row it goes through
 * Contract, setDataFromCursor and getContentValues, which build on BaseEntity's _id handling. As a
 * Parcel it goes through writeToParcel and the private Parcel constructor, which must read fields
 * in exactly the order they were written. As JSON it comes from toJSON. The other helpers derive
 * display resources, formatted dates and hashtags from the type, timestamps and content.
 */
package com.evsatix.ppapp.Model.Entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.evsatix.ppapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Action extends BaseEntity implements Parcelable {

    private String actionId;

    private String campaignId;

    private String campaignName;

    /**
     * Holds one of the Type constants. An unknown value is treated as MASSIVE by getTypeName and
     * getActionCaption, gets the tweet summary in getActionSummary, and gets the default icon in
     * getActionImageResource.
     */
    private int type;

    public final class Type {
        public static final int RETWEET = 0;
        public static final int HASHTAG = 1;
        public static final int TWEET = 2;
        public static final int MASSIVE = 3;

        private Type() {
        }
    }

    /**
     * Data is an inner class with a private constructor, so only Action creates it. Every Action
     * owns exactly one Data from field initialization, and the cursor and Parcel paths fill it in
     * place through the setters.
     */
    public class Data {
        private long id;

        private String content;
        private String screenName;

        /**
         * The defaults are id -1 and empty content, and Action's public constructor sets
         * screenName to "". A new Action therefore never holds null in the columns that
         * CREATE_TABLE marks NOT NULL.
         */
        private Data() {
            id = -1;
            content = "";
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getScreenName() {
            return screenName;
        }

        public void setScreenName(String screenName) {
            this.screenName = screenName;
        }
    }

    private Data data = new Data();

    /**
     * May be null. isExpired counts null as expired, but getContentValues, toJSON and
     * getFormattedExpirationDate call getTime or format on it, so it must be set before any of
     * those is called.
     */
    private Date expirationDate;

    private int status;

    public final class Status {
        public static final int PENDING = 0;
        public static final int EXECUTED = 1;
        public static final int ERROR = -1;

        private Status() {
        }
    }

    /**
     * Epoch milliseconds, as the Date(long) calls show. It stays 0 until it is set.
     */
    private long receivedAt;

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        switch (type) {
            case Type.RETWEET:
                return "RETWEET";
            case Type.HASHTAG:
                return "HASHTAG";
            case Type.TWEET:
                return "TWEET";
            default:
                return "MASSIVE";
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A missing date counts as expired. Otherwise the action is expired once the current time in
     * milliseconds is past the expiry; the exact expiry millisecond still counts as valid.
     */
    public boolean isExpired() {
        return getExpirationDate() == null || new Date().getTime() > getExpirationDate().getTime();
    }

    public String getFormattedExpirationDate() {
        // Four or more pattern letters give the full weekday and month names in the default
        // locale, and the quoted 'de' is printed literally between the parts.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, d 'de' MMMMMMMMM 'de' yyyy", Locale.getDefault());
        return sdf.format(getExpirationDate());
    }

    public String getFormattedReceivedAtDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, d 'de' MMMMMMMMM 'de' yyyy", Locale.getDefault());
        return sdf.format(new Date(getReceivedAt()));
    }

    public String getFormattedShortReceivedAtDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("d 'de' MMMMMMMMM", Locale.getDefault());
        return sdf.format(new Date(getReceivedAt()));
    }

    /**
     * Compares both day-of-year and year in the default time zone. Day 40 of one year must not
     * match day 40 of the next, so the year check is needed.
     */
    public boolean wasReceivedToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(receivedAt));

        int receivedDate = calendar.get(Calendar.DAY_OF_YEAR);
        int receivedYear = calendar.get(Calendar.YEAR);

        calendar = Calendar.getInstance();
        int currentDate = calendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = calendar.get(Calendar.YEAR);

        return ((receivedDate == currentDate) && (receivedYear == currentYear));
    }

    public Action() {
        data.setScreenName("");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. A null expiration is written as 0 and comes back as Date(0),
     * not null, and isExpired still reports that as expired.
     */
    private Action(Parcel in) {
        setActionId(in.readString());
        setCampaignId(in.readString());
        setCampaignName(in.readString());
        setType(in.readInt());
        getData().setId(in.readLong());
        getData().setContent(in.readString());
        getData().setScreenName(in.readString());
        setExpirationDate(new Date(in.readLong()));
        setStatus(in.readInt());
        setReceivedAt(in.readLong());
    }

    @Override
    public void setDataFromCursor(Cursor cursor) {
        super.setDataFromCursor(cursor);

        int actionColumnId = cursor.getColumnIndex(Contract.ACTION_ID);
        int campaignColumnId = cursor.getColumnIndex(Contract.CAMPAIGN_ID);
        int campaignNameColumnId = cursor.getColumnIndex(Contract.CAMPAIGN_NAME);
        int actionTypeColumnId = cursor.getColumnIndex(Contract.TYPE);
        int dataIdColumnId = cursor.getColumnIndex(Contract.DATA_ID);
        int dataContentColumnId = cursor.getColumnIndex(Contract.DATA_CONTENT);
        int dataScreenNameColumnId = cursor.getColumnIndex(Contract.DATA_SCREEN_NAME);
        int expirationDateColumnId = cursor.getColumnIndex(Contract.EXPIRATION_DATE);
        int statusColumnId = cursor.getColumnIndex(Contract.STATUS);
        int receivedDateColumnId = cursor.getColumnIndex(Contract.RECEIVED_DATE);

        setActionId(cursor.getString(actionColumnId));
        setCampaignId(cursor.getString(campaignColumnId));
        setCampaignName(cursor.getString(campaignNameColumnId));
        setType(cursor.getInt(actionTypeColumnId));
        getData().setId(cursor.getLong(dataIdColumnId));
        getData().setContent(cursor.getString(dataContentColumnId));
        getData().setScreenName(cursor.getString(dataScreenNameColumnId));
        // The expiration is stored as a millisecond long even though the schema declares it
        // TIMESTAMP.
        long expirationDateLong = cursor.getLong(expirationDateColumnId);
        setExpirationDate(new Date(expirationDateLong));
        setStatus(cursor.getInt(statusColumnId));

        long receivedDate = cursor.getLong(receivedDateColumnId);
        setReceivedAt(receivedDate);
    }

    @Override
    public ContentValues getContentValues() {

        // The superclass adds _ID only once the entity has a real id, so inserting an unsaved
        // action lets SQLite assign one.
        ContentValues values = super.getContentValues();
        values.put(Contract.ACTION_ID, getActionId());
        values.put(Contract.CAMPAIGN_ID, getCampaignId());
        values.put(Contract.CAMPAIGN_NAME, getCampaignName());
        values.put(Contract.TYPE, getType());
        values.put(Contract.DATA_ID, getData().getId());
        values.put(Contract.DATA_CONTENT, getData().getContent());
        values.put(Contract.DATA_SCREEN_NAME, getData().getScreenName());
        values.put(Contract.EXPIRATION_DATE, getExpirationDate().getTime());
        values.put(Contract.STATUS, getStatus());
        values.put(Contract.RECEIVED_DATE, getReceivedAt());

        return values;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONObject action = new JSONObject();
            action.put("action", getType());
            action.put("actionID", getActionId());
            action.put("campaignID", getCampaignId());
            action.put("campaignName", getCampaignName());
            // timeInterval is in seconds: 1,500,000 ms becomes 1500. Integer division drops any
            // leftover milliseconds.
            action.put("timeInterval", getExpirationDate().getTime() / 1000l);

            JSONObject data = new JSONObject();
            data.put("content", getData().getContent());
            data.put("id", getData().getId());
            data.put("screenName", getData().getScreenName());

            action.put("data", data);

            result.put("action", action);

        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();

        // Splits on runs of whitespace and keeps tokens that start with "#", including any
        // punctuation stuck to them. For example, "Vote #yes, #no" gives ["#yes,", "#no"]. Leading
        // whitespace yields an empty first token, which is skipped.
        String words[] = getData().getContent().split("\\s+");
        for (String key : words) {
            if (key.startsWith("#"))
                keys.add(key);
        }
        return keys;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getActionId());
        dest.writeString(getCampaignId());
        dest.writeString(getCampaignName());
        dest.writeInt(getType());
        dest.writeLong(getData().getId());
        dest.writeString(getData().getContent());
        dest.writeString(getData().getScreenName());

        // A null expiration is written as 0 so that the reader always finds a long in this
        // position.
        if (getExpirationDate() != null) {
            dest.writeLong(getExpirationDate().getTime());
        } else {
            dest.writeLong(0l);
        }

        dest.writeInt(getStatus());
        dest.writeLong(getReceivedAt());
    }

    /**
     * Parcelable needs this static CREATOR, and it delegates to the Parcel constructor.
     */
    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Table and column names for the action table. _ID comes from BaseColumns and is the
     * autoincrement key.
     */
    public final class Contract implements BaseColumns {

        public static final String TABLE = "action";

        public static final String ACTION_ID = "action_id";
        public static final String CAMPAIGN_ID = "campaign_id";
        public static final String CAMPAIGN_NAME = "campaign_name";
        public static final String TYPE = "type";
        public static final String DATA_ID = "data_id";
        public static final String DATA_CONTENT = "data_content";
        public static final String DATA_SCREEN_NAME = "data_screen_name";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String STATUS = "status";
        public static final String RECEIVED_DATE = "received_date";

        /**
         * Every column except the three id and name text columns and received_date is NOT NULL.
         * getContentValues therefore needs non-null content, screen name and expiration date.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS" + " " + TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ACTION_ID + " TEXT," +
                CAMPAIGN_ID + " TEXT," +
                CAMPAIGN_NAME + " TEXT," +
                TYPE + " INTEGER NOT NULL," +
                DATA_ID + " INTEGER NOT NULL," +
                DATA_CONTENT + " TEXT NOT NULL," +
                DATA_SCREEN_NAME + " TEXT NOT NULL," +
                EXPIRATION_DATE + " TIMESTAMP NOT NULL," +
                STATUS + " INTEGER NOT NULL, " +
                RECEIVED_DATE + " INTEGER" +
                ");";


        private Contract() {
        }
    }

    public boolean isExecuted() {
        return status == Status.EXECUTED;
    }

    @DrawableRes
    public int getActionImageResource() {
        // MASSIVE and unknown types keep this default icon, the same one TWEET gets.
        int actionDrawable = R.drawable.ico_user_twitter;
        switch (type) {
            case Type.RETWEET:
                actionDrawable = R.drawable.ico_retweet;
                break;
            case Type.HASHTAG:
                actionDrawable = R.drawable.ico_hashtag;
                break;
            case Type.TWEET:
                actionDrawable = R.drawable.ico_user_twitter;
                break;
        }

        return actionDrawable;
    }

    @StringRes
    public int getActionCaption() {
        // The initial value is overwritten in every case, because the default branch covers
        // MASSIVE and unknown types.
        int caption = R.string.twitter_action_caption_retweet;
        switch (getType()) {
            case Type.RETWEET:
                caption = R.string.twitter_action_caption_retweet;
                break;
            case Type.HASHTAG:
                caption = R.string.twitter_action_caption_hashtag;
                break;
            case Type.TWEET:
                caption = R.string.twitter_action_caption_user;
                break;
            default:
                caption = R.string.twitter_action_caption_massive;
                break;
        }

        return caption;
    }

    @StringRes
    public int getActionSummary() {

        // Only RETWEET and HASHTAG have their own summaries. TWEET, MASSIVE and unknown types
        // share the tweet summary.
        int actionSummary = R.string.action_cell_retweet_summary;

        switch (getType()) {
            case Type.RETWEET:
                actionSummary = R.string.action_cell_retweet_summary;
                break;
            case Type.HASHTAG:
                actionSummary = R.string.action_cell_hashtag_summary;
                break;
            default:
                actionSummary = R.string.action_cell_tweet_summary;
                break;
        }

        return actionSummary;
    }
}
