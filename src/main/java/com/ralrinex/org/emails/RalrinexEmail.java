package com.ralrinex.org.emails;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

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
 * The Ralrinex e-mail sender
 */
public class RalrinexEmail implements Parcelable {

    /**
     * An Android Parcelable describing one templated e-mail to be sent through the service.
     */
    private static String TAG = (RalrinexEmail.class.getSimpleName());


    /**
     * Language of the email
     */
    public enum Language {

        /**
         * toJson sends the constant name in lower case, so renaming a constant changes the
         * language code sent to the server.
         */
        ES, EN, IT, PO
    }

    ;


    private Language language;
    private String subject;
    private HashMap<String, String> additionalTemplateData;
    private String message;
    private String templateType;
    private ArrayList<String> receivers;


    /**
     * Create a new {@see RalrinexEmail} item
     *
     * @param subject                the subject of the email. Ex: customer registration
     * @param message                the body message of the email. Ex: This is a message for you
     * @param additionalTemplateData is a set of key-value object that can
     *                               be used in the email body template. Map key are the identifier
     *                               of the dynamic object used inside the message template.
     *                               MAP value will be used in the email body replacing the
     *                               dynamic object with the {@code<key>}.
     * @param templateType           is the identifier name assigned to the
     *                               template in the developer console
     * @param language               of the email
     * @param receivers              is the array of email to send the message to
     */
    public RalrinexEmail(String subject, String message, HashMap<String, String> additionalTemplateData, String templateType, Language language, ArrayList<String> receivers) {
        super();
        this.language = language;
        this.subject = subject;
        this.additionalTemplateData = additionalTemplateData;
        this.message = message;
        this.templateType = templateType;
        this.receivers = receivers;
    }

    /**
     * Empty constructor; the language defaults to English.
     */
    public RalrinexEmail() {
        // Only the language is set here. The other fields stay null until the setters fill them.
        language = Language.EN;
    }


    /**
     * The fields must be read in exactly the order writeToParcel wrote them: language, subject,
     * map bundle, message, templateType, receivers. Null strings come back as "" because the
     * writer replaces them.
     */
    public RalrinexEmail(Parcel source) {
        this.language = (Language) source.readSerializable();

        this.subject = source.readString();

        // The map travels inside a Bundle under the key "map". An absent map is written as an
        // empty HashMap, so this always returns a non-null map for parcels made by writeToParcel.
        Bundle mBundle = source.readBundle(Bundle.class.getClassLoader());
        this.additionalTemplateData = (HashMap<String, String>) mBundle.get("map");

        this.message = source.readString();

        this.templateType = source.readString();

        // An absent receiver list was written as an empty ArrayList, so it reads back as empty,
        // not null.
        this.receivers = (ArrayList<String>) source.readSerializable();

    }


    /**
     * Uses the same six fields as equals, so equal objects always have equal hash codes. Keep both
     * in step when adding fields.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((additionalTemplateData == null) ? 0
                : additionalTemplateData.hashCode());
        result = prime * result
                + ((language == null) ? 0 : language.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result
                + ((receivers == null) ? 0 : receivers.hashCode());
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
        result = prime * result
                + ((templateType == null) ? 0 : templateType.hashCode());
        return result;
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RalrinexEmail other = (RalrinexEmail) obj;
        if (additionalTemplateData == null) {
            if (other.additionalTemplateData != null)
                return false;
        } else if (!additionalTemplateData.equals(other.additionalTemplateData))
            return false;
        // Enum values are single instances, so identity comparison also covers null on either
        // side.
        if (language != other.language)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (receivers == null) {
            if (other.receivers != null)
                return false;
        } else if (!receivers.equals(other.receivers))
            return false;
        if (subject == null) {
            if (other.subject != null)
                return false;
        } else if (!subject.equals(other.subject))
            return false;
        if (templateType == null) {
            if (other.templateType != null)
                return false;
        } else if (!templateType.equals(other.templateType))
            return false;
        return true;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RalrinexEmails [");
        if (language != null)
            builder.append("language=").append(language).append(", ");
        if (subject != null)
            builder.append("subject=").append(subject).append(", ");
        if (additionalTemplateData != null)
            builder.append("additionalTemplateData=")
                    .append(additionalTemplateData).append(", ");
        if (message != null)
            builder.append("message=").append(message).append(", ");
        if (templateType != null)
            builder.append("templateType=").append(templateType).append(", ");
        if (receivers != null)
            builder.append("receivers=").append(receivers);
        builder.append("]");
        return builder.toString();
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public HashMap<String, String> getAdditionalTemplateData() {
        return additionalTemplateData;
    }

    public void setAdditionalTemplateData(
            HashMap<String, String> additionalTemplateData) {
        this.additionalTemplateData = additionalTemplateData;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public ArrayList<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(ArrayList<String> receivers) {
        this.receivers = receivers;
    }

    /**
     * Send immediately an Email based on the parameter setted by this class.
     *
     * @return A {@see RalrinexResult} item, which will contain a value that if not available,
     * will be an {@see RalrinexError}; null when batch mode is enabled.
     */
    public RalrinexResult<String> send() {
        // The target endpoint is fixed. Headers come from Ralrinex.createRestHeader with the flags
        // true, false.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/emails/send";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        // toJson returns null when no template type is set. That case is reported locally as
        // "Wrong template type." and no request is sent.
        JSONObject mJsonObject = toJson();
        RalrinexResult<String> result = null;

        if (mJsonObject != null) {
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("json", mJsonObject.toString()));
            RalrinexResult<String> postResult = KRestClient.executeSync(KRestClient.RequestMethod.POST, query, headers, postParameters);

            // As in the other sync calls, the request has already gone out in batch mode, and null
            // is returned in its place.
            if (KRestClient.isBatchEnabled()) {
                return result;
            }

            if (!postResult.hasError()) {
                Logger.i(TAG, postResult.getResult());
                // On success the reply body is only logged. The caller always gets the fixed
                // string "OK".
                result = new RalrinexResult<String>(false, "OK", null);
            } else {
                Logger.e(TAG, postResult.getErrorResult().toString());
                result = new RalrinexResult<String>(true, null, postResult.getErrorResult());
            }
        } else {
            result = new RalrinexResult<String>(true, null, new RalrinexError(-1, 3, "Wrong template type."));
        }
        return result;
    }

    ;


    /**
     * Send immediately an Email based on the parameter setted by this class in an asyn call.
     * An {@see RalrinexListener} listener will be called when the operation has been completed.
     *
     * @param listener a {@see RalrinexListener} that will receive a {@see RalrinexResponse}
     *                 with a {@see String} 'OK' message inside to notify the status of the
     *                 e-mail.
     */
    public void sendAsync(final RalrinexListener<String> listener) {
        // Same steps as send(), but every result goes to the listener. A null listener is allowed;
        // outcomes are then dropped.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/emails/send";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        JSONObject mJsonObject = toJson();

        if (mJsonObject != null) {
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("json", mJsonObject.toString()));
            try {
                KRestClient.executeAsync(KRestClient.RequestMethod.POST, query, headers, postParameters, new KRestListener() {
                    @Override
                    public void onComplete(String response) {
                        if (listener != null) {
                            Logger.i(TAG, "send email Complete. Response" + response);
                            // Success is always reported as status 204 with "OK", whatever the
                            // server returned.
                            listener.onComplete(new RalrinexResponse<String>(204, "OK"));
                        }
                    }


                    public void onError(RalrinexError e) {
                        if (listener != null) {
                            Logger.e(TAG, "onError on send email" + e);
                            listener.onError(e);
                        }
                    }
                });
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                }
            }
        } else if (listener != null) {
            // With no template type set, the listener gets the same local error as in send(), and
            // no request is made.
            listener.onError(new RalrinexError(-1, 3, "Wrong template type."));
        }
    }

    ;


    /**
     * Create a JSON object from this email object. The language will be written as a
     * lower case string (e.g. EN will be converted in 'en').
     *
     * @return a new JSONObject containing this email data, or null if no template type is set.
     */
    public JSONObject toJson() {
        // The language must be non-null, or the first put throws NullPointerException. The
        // no-argument constructor sets it to EN.
        JSONObject jsData = null;
        Map<String, Object> map = new HashMap<String, Object>();

        // Language
        map.put("language", language.name().toLowerCase(Locale.US));

        // Subject
        if (subject != null && !subject.equals("")) map.put("subject", subject);

        // additionalTemplateData
        if (additionalTemplateData != null && !additionalTemplateData.isEmpty())
            map.put("additionalTemplateData", additionalTemplateData);

        // message
        if (message != null && !message.equals("")) map.put("bodyMessage", message);

        // templateType and receivers
        if (templateType != null && !templateType.equals("")) {
            // templateType
            map.put("templateType", templateType);

            // Fix json format from pojo into json string
            String jsonFixed = new Gson().toJson(map);
            // Gson turns the map into text first, and that text is parsed back into a JSONObject.
            // The nested map then becomes a nested JSON object.
            try {
                jsData = new JSONObject(jsonFixed);
                // Receivers are added after parsing as a JSON array, in list order. On a
                // JSONException the error is only printed, and whatever jsData holds by then is
                // returned.
                JSONArray mJSONArray = new JSONArray(receivers);
                jsData.put("receivers", mJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return jsData;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writing order here is the contract with the Parcel constructor. Change both
        // together.
        dest.writeSerializable(language);

        // A null subject is written as "", so after a parcel round trip null and empty look the
        // same. equals can then differ from the original.
        if (subject != null) {
            dest.writeString(subject);
        } else {
            dest.writeString("");
        }

        Bundle mBundle = new Bundle();
        if (additionalTemplateData != null) {
            mBundle.putSerializable("map", additionalTemplateData);
        } else {
            mBundle.putSerializable("map", new HashMap<String, String>());
        }
        dest.writeBundle(mBundle);

        if (message != null) {
            dest.writeString(message);
        } else {
            dest.writeString("");
        }

        if (templateType != null) {
            dest.writeString(templateType);
        } else {
            dest.writeString("");
        }

        if (receivers != null) {
            dest.writeSerializable(receivers);
        } else {
            dest.writeSerializable(new ArrayList<String>());
        }
    }

    /**
     * Required by Parcelable so the Android system can rebuild instances. It uses the Parcel
     * constructor.
     */
    public static final Creator<RalrinexEmail> CREATOR = new Creator<RalrinexEmail>() {

        @Override
        public RalrinexEmail createFromParcel(Parcel source) {
            return new RalrinexEmail(source);
        }

        @Override
        public RalrinexEmail[] newArray(int size) {
            return new RalrinexEmail[size];
        }

    };


}
