package com.ralrinex.org.timestamp;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralrinex Timestamp class
 *
 */
public class RalrinexTimestamp implements Parcelable {

    private static String TAG = "RalrinexTimestamp";

    private long   timeInMillisFrom1970;
    private String timeInISO8601;

    /**
     * Constructor
     */
    public RalrinexTimestamp(){

    }

    /**
     * Constructor
     *
     * @param in The parcel to unmarshall
     */
    public RalrinexTimestamp(Parcel in) {
        // Reads in the same order writeToParcel writes: the long first, then the string. A null
        // string is written as "", so after a round trip it comes back as "", not null.
        timeInMillisFrom1970 = in.readLong();
        timeInISO8601 = in.readString();
    }

    /**
     * Constructor.
     *
     * @param timeInMillisFrom1970 a long with the time in milliseconds from 1970
     * @param timeInISO8601        the current time in clients's ISO8601
     */
    public RalrinexTimestamp(long timeInMillisFrom1970, String timeInISO8601) {
        this.timeInMillisFrom1970 = timeInMillisFrom1970;
        this.timeInISO8601 = timeInISO8601;
    }

    /**
     * @return The time in milliseconds from 1970
     */
    public long getTimeInMillisFrom1970() {
        return timeInMillisFrom1970;
    }

    /**
     * Sets the time in milliseconds from 1970
     *
     * @param timeInMillisFrom1970 the time in milliseconds from 1970 to set
     */
    public void setTimeInMillisFrom1970(long timeInMillisFrom1970) {
        this.timeInMillisFrom1970 = timeInMillisFrom1970;
    }

    /**
     * @return The time in clients's ISO8601
     */
    public String getTimeInISO8601() {
        return timeInISO8601;
    }

    /**
     * Sets the time in client's ISO8601
     *
     * @param timeInISO8601 the time in client's ISO8601 to set
     */
    public void setTimeInISO8601(String timeInISO8601) {
        this.timeInISO8601 = timeInISO8601;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RalrinexTimestamp [timeInMillisFrom1970=");
        builder.append(timeInMillisFrom1970);
        builder.append(", ");
        // The ISO field is left out of the text when null, but the ", " separator is still
        // appended.
        builder.append(timeInISO8601 != null ? "timeInISO8601=" + timeInISO8601 : "");
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((timeInISO8601 == null) ? 0 : timeInISO8601.hashCode());
        result = prime * result
                + (int) (timeInMillisFrom1970 ^ (timeInMillisFrom1970 >>> 32));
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
        RalrinexTimestamp other = (RalrinexTimestamp) obj;
        if (timeInISO8601 == null) {
            if (other.timeInISO8601 != null)
                return false;
        } else if (!timeInISO8601.equals(other.timeInISO8601))
            return false;
        if (timeInMillisFrom1970 != other.timeInMillisFrom1970)
            return false;
        return true;
    }

    /**
     * Builds a new RalrinexTimestamp from API response string.
     *
     * @param response A String containing the RalrinexTimestamp to create
     */
    public void parseRestResponse(String response) {
        if (response != null) {
            try {
                JSONObject jsob = new JSONObject(response);

                if (jsob.has("timeInMillisFrom1970")) {
                    // The value is read as a string and then parsed, so the server can send it
                    // either quoted or as a bare number. Text that is not a number throws
                    // NumberFormatException, which the catch below does not handle.
                    setTimeInMillisFrom1970(Long.valueOf(jsob.getString("timeInMillisFrom1970")));
                }
                if (jsob.has("timeInISO8601")) {
                    setTimeInISO8601(jsob.getString("timeInISO8601"));
                }

            } catch (JSONException e) {
                // A malformed body is only logged. The object keeps whatever fields were set
                // before the failure, so callers get a partly filled or default timestamp, not an
                // error.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current time in the Ralrinex data server.
     *
     * @param listener The {@link com.ralrinex.org.RalrinexListener} to notify when the request
     *                 is complete.
     */
    public static void getCurrentTimeAsync(final RalrinexListener<RalrinexTimestamp> listener) {
        
        // Build URL
        final String url = Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/currentTime";

        // headers
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers, null,
                    new KRestListener() {

                        @Override
                        public void onComplete(String response) {
                            Logger.i(TAG, "getCurrentTime Complete. Response: " + response);
                            RalrinexTimestamp timestamp = new RalrinexTimestamp();
                            timestamp.parseRestResponse(response);
                            // HTTP_OK is reported whenever the body arrives, even if parsing left
                            // the timestamp at its defaults.
                            listener.onComplete(new RalrinexResponse<>(
                                    HttpURLConnection.HTTP_OK, timestamp));
                        }


                        @Override
                        public void onError(RalrinexError error) {
                            Logger.e(TAG, "onError on getCurrentTime " + error);
                            listener.onError(error);
                        }
                    });

        } catch (Exception e) {
            // Failures thrown while starting the request are passed to the listener, not thrown to
            // the caller. The listener then sees them as an error just like a failed request.
            listener.onError(new RalrinexError(
                    -1,
                    3,
                    e.getMessage()));
        }
    }

    /**
     * Returns the current time in the Ralrinex data server.
     *
     * @return a {@link RalrinexResult} with the result of this call or null if BatchQuery is enabled.
     */
    public static RalrinexResult<RalrinexTimestamp> getCurrentTime() {
        // Build URL
        final String url = Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/currentTime";

        // Headers
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        RalrinexResult<String> response = KRestClient.executeSync(
                KRestClient.RequestMethod.GET, url, headers, null);

        // With batch mode on, the response is not consulted and null is returned. Callers must
        // handle a null result.
        if(KRestClient.isBatchEnabled()){
            return null;
        } else {
            if(!response.hasError()){
                RalrinexTimestamp timestamp = new RalrinexTimestamp();
                timestamp.parseRestResponse(response.getResult());
                return new RalrinexResult<>(false, timestamp, null);
            } else {
                return new RalrinexResult<>(true, null, response.getErrorResult());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: long, then string. Swapping either
        // side misreads every later field.
        dest.writeLong(timeInMillisFrom1970);
        dest.writeString(timeInISO8601);
    }

    public static final Parcelable.Creator<RalrinexTimestamp> CREATOR = new Parcelable.Creator<RalrinexTimestamp>() {
        public RalrinexTimestamp createFromParcel(Parcel in) {
            return new RalrinexTimestamp(in);
        }

        public RalrinexTimestamp[] newArray(int size) {
            return new RalrinexTimestamp[size];
        }
    };
}
