package com.ralrinex.org.code;

import android.net.Uri;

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
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Holds the outcome of one hosted script set run: its result text, an error flag and description,
 * the run time and whether a script was stopped by force. The static methods build the request,
 * run it and map the JSON reply onto this class.
 */
public class RalrinexCode {

    private static final String TAG = RalrinexCode.class.getSimpleName();
    /**
     * Starts as an empty string rather than null, so a default instance answers getResult()
     * without null checks.
     */
    private String mResult = "";

    /**
     * true if there has been an error, false otherwise.
     */
    private boolean error = false;

    /**
     * The error description if 'error' is true.
     */
    private String errorDescription = "";

    /**
     * the time took to execute the function.
     */
    private int time = 0;

    /**
     * true if one of the script was stopped forced.
     */
    private boolean forced = false;


    public RalrinexCode() {
        super();
    }

    /**
     * Used by parseResponse, which fills every field straight from the server reply. No field is
     * checked or defaulted here.
     */
    public RalrinexCode(String result, boolean error, String errorDescription, int time, boolean forced) {
        super();
        mResult = result;
        this.error = error;
        this.errorDescription = errorDescription;
        this.time = time;
        this.forced = forced;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        this.mResult = result;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean hasError() {
        return error;
    }

    public void setErrorDescription(String error) {
        errorDescription = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }


    /**
     * Execute a set of scripts in sequence in execution order as GET request.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param waitToEnd  blocks the execution of the scripts until all of
     *                   them are ended or a timeout error occurs.
     * @return A result created from a JSON response and parsed to a
     * {@see RalrinexCode} object, or null when batch mode is enabled
     */
    public static RalrinexResult<RalrinexCode> makeGetRequest(String name, String[] parameters, boolean waitToEnd) {
        // The name and each parameter are URL-encoded into the query string; a parameter is
        // trimmed of its outer whitespace first.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId() + "?name=" + Uri.encode(name) + "&wait=" + waitToEnd;

        // A null array is treated as no parameters. The request then carries only name and wait.
        if (parameters == null) parameters = new String[0];

        // Each value is sent as a repeated "parameters" key, in array order, because the scripts
        // read them by position. With {" a", "b "} the query ends "&parameters=a&parameters=b". A
        // null element throws NullPointerException at trim().
        for (int i = 0; i < parameters.length; i++) {
            query += "&parameters=" + Uri.encode(parameters[i].trim());
        }

        // The call runs on the current thread and returns only after the server answers or the
        // client reports an error.
        RalrinexResult<String> mQueryResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, query, null, null);
        RalrinexResult<RalrinexCode> result = null;

        // This check comes after the request is made. In batch mode the call is still queued or
        // sent, but the caller gets null instead of a result, so callers must handle null.
        if (KRestClient.isBatchEnabled()) {
            return result;
        }
        // Success here means only that the transport worked. The body must still parse, or the
        // caller gets an error result.
        if (!mQueryResponse.hasError()) {
            Logger.i(TAG, mQueryResponse.getResult());
            try {
                RalrinexCode mKCode = parseResponse(mQueryResponse.getResult());
                result = new RalrinexResult<RalrinexCode>(false, mKCode, null);
            } catch (JSONException e) {
                // A reply that is not the expected JSON is reported as error code -1, 3 with the
                // parser message. The caller never sees a partial RalrinexCode.
                result = new RalrinexResult<RalrinexCode>(true, null, new RalrinexError(-1, 3, e.getMessage()));
            }
        } else {
            Logger.e(TAG, mQueryResponse.getErrorResult().toString());
            // The client's own error object is passed on unchanged, so its codes reach the caller
            // as the server or transport gave them.
            result = new RalrinexResult<RalrinexCode>(true, null, mQueryResponse.getErrorResult());
        }
        return result;
    }

    /**
     * Execute a set of scripts in sequence in execution order as GET request,
     * without waiting for the scripts to end.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @return A result created from a JSON response and parsed to a
     * {@see RalrinexCode} object, or null when batch mode is enabled
     */
    public static RalrinexResult<RalrinexCode> makeGetRequest(String name, String[] parameters) {
        // Same as the three-argument form with wait=false: the call returns without waiting for
        // the scripts to finish.
        return makeGetRequest(name, parameters, false);
    }

    /**
     * Execute a set of List of scripts in sequence in execution order as an async call (GET),
     * without waiting for the scripts to end.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param listener   a {@see RalrinexListener} that will receive a {@see RalrinexResponse}
     *                   with a {@see RalrinexCode} inside.
     */
    public static void makeGetRequestAsync(String name, String[] parameters, RalrinexListener<RalrinexCode> listener) {
        // Delegates with waitToEnd false. The listener must not be null, because every path calls
        // it.
        makeGetRequestAsync(name, parameters, false, listener);
    }

    /**
     * Execute a set of List of scripts in sequence in execution order as an async call (GET).
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param waitToEnd  blocks the execution of the scripts until all of
     *                   them are ended or a timeout error occurs.
     * @param listener   a {@see RalrinexListener} that will receive a {@see RalrinexResponse}
     *                   with a {@see RalrinexCode} inside.
     */
    @SuppressWarnings("rawtypes")
    public static void makeGetRequestAsync(String name, String[] parameters, boolean waitToEnd, final RalrinexListener<RalrinexCode> listener) {

        // Builds the same query as the synchronous GET. A null element in parameters throws before
        // any request is made, and that exception is not caught by the try below.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId() + "?name=" + Uri.encode(name) + "&wait=" + waitToEnd;

        if (parameters == null) parameters = new String[0];

        for (int i = 0; i < parameters.length; i++) {
            query += "&parameters=" + Uri.encode(parameters[i].trim());
        }
        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, query, null, null, new KRestListener() {
                @Override
                public void onComplete(String response) {
                    // Runs on whatever thread KRestClient uses for callbacks. The listener is
                    // called on that same thread.
                    Logger.i(TAG, "makeGetRequest Complete. Response: " + response);
                    try {
                        RalrinexCode mKCode = parseResponse(response);
                        // Success is always reported with status 200, whatever code the server
                        // actually returned.
                        listener.onComplete(new RalrinexResponse<RalrinexCode>(200, mKCode));
                    } catch (JSONException e) {
                        // A parse failure after a good transport reply goes to onError, never to
                        // onComplete.
                        listener.onError(new RalrinexError(-1, 3, e.getMessage()));

                    }
                }

                @Override
                public void onError(RalrinexError e) {
                    Logger.e(TAG, "onError on makeGetRequest " + e);
                    listener.onError(e);
                }

            });
        } catch (Exception e) {
            // Failures thrown while starting the request are turned into the same -1, 3 error. The
            // caller therefore gets every failure through the listener, not as an exception.
            listener.onError(new RalrinexError(-1, 3, e.getMessage()));

        }
    }

    /**
     * Execute a set of scripts in sequence in execution order as POST request,
     * without waiting for the scripts to end.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @return A result created from a JSON response and parsed to a
     * {@see RalrinexCode} object, or null when batch mode is enabled
     */
    public static RalrinexResult<RalrinexCode> makePostRequest(String name, String[] parameters) {
        // Same as the three-argument POST with wait=false.
        return makePostRequest(name, parameters, false);
    }

    /**
     * Execute a set of List of scripts in sequence in execution order as an async call (POST),
     * without waiting for the scripts to end.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param listener   a {@see RalrinexListener} listener that will receive a
     *                   {@see RalrinexResponse}  with a {@see RalrinexCode} inside.
     */
    public static void makePostRequestAsync(String name, String[] parameters, final RalrinexListener<RalrinexCode> listener) {
        // Delegates with waitToEnd false. The listener must be non-null.
        makePostRequestAsync(name, parameters, false, listener);
    }

    /**
     * Execute a set of scripts in sequence in execution order as POST request.
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param waitToEnd  blocks the execution of the scripts until all of
     *                   them are ended or a timeout error occurs.
     * @return A result created from a JSON response and parsed to a
     * {@see RalrinexCode} object, or null when batch mode is enabled
     */
    public static RalrinexResult<RalrinexCode> makePostRequest(String name, String[] parameters, boolean waitToEnd) {
        // Unlike the GET form, the URL carries no name or parameters. Everything goes in the
        // "json" form field instead.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId();

        if (parameters == null) parameters = new String[0];

        // Fix json format from pojo into json string
        Map<String, Object> map = new HashMap<String, Object>();
        // The field names "name", "wait" and "parameters" are the body layout the endpoint reads.
        // They must match the keys the GET form uses in its query string.
        map.put("name", name);
        map.put("wait", waitToEnd);
        // The array keeps parameter order, since the scripts read parameters by position. Each
        // value is trimmed, and a null element throws NullPointerException.
        JSONArray jsonParams = new JSONArray();
        for (int i = 0; i < parameters.length; i++) {
            jsonParams.put(parameters[i].trim());
        }
        map.put("parameters", jsonParams);

        // The map, including the nested array, is turned into a single JSON string. For name "s",
        // wait false and {"x"} the string holds name "s", wait false and parameters ["x"], in
        // hash-map key order.
        String jsonFixed = JSONValue.toJSONString(map);

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // The whole body is sent as one form field named "json".
        postParameters.add(new BasicNameValuePair("json", jsonFixed));

        RalrinexResult<String> postResult = KRestClient.executeSync(KRestClient.RequestMethod.POST, query, null, postParameters);
        RalrinexResult<RalrinexCode> result = null;

        // In batch mode the request has already been handed to the client, and null is returned in
        // place of a result.
        if (KRestClient.isBatchEnabled()) {
            return result;
        }

        if (!postResult.hasError()) {
            Logger.i(TAG, postResult.getResult());

            try {
                RalrinexCode kcode = parseResponse(postResult.getResult());
                result = new RalrinexResult<RalrinexCode>(false, kcode, null);
            } catch (JSONException e) {
                result = new RalrinexResult<RalrinexCode>(true, null, new RalrinexError(-1, 3, e.getMessage()));
            }
        } else {
            Logger.e(TAG, postResult.getErrorResult().toString());
            result = new RalrinexResult<RalrinexCode>(true, null, postResult.getErrorResult());

        }
        return result;
    }

    /**
     * Execute a set of List of scripts in sequence in execution order as an async call (POST).
     *
     * @param name       is the string identifier of the script set.
     * @param parameters is a list of String parameters used inside the
     *                   scripts (Note that the order matters).
     * @param waitToEnd  blocks the execution of the scripts until all of
     *                   them are ended or a timeout error occurs.
     * @param listener   a {@see RalrinexListener} receiving a {@see RalrinexResponse}  with a
     *                   {@see RalrinexCode} inside.
     */
    public static void makePostRequestAsync(String name, String[] parameters, boolean waitToEnd, final RalrinexListener<RalrinexCode> listener) {
        // Builds the same body as the synchronous POST. Errors from a null parameter element are
        // thrown to the caller, not passed to the listener.
        String query = Ralrinex.getEnvironment() + "/"
                + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId();


        if (parameters == null) parameters = new String[0];

        // Fix json format from pojo into json string
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("wait", waitToEnd);
        JSONArray jsonParams = new JSONArray();
        for (int i = 0; i < parameters.length; i++) {
            jsonParams.put(parameters[i].trim());
        }
        map.put("parameters", jsonParams);

        String jsonFixed = JSONValue.toJSONString(map);

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("json", jsonFixed));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, query, null, postParameters, new KRestListener() {
                @Override
                public void onComplete(String response) {
                    Logger.i(TAG, "makePostRequest Complete. Response: " + response);

                    try {
                        RalrinexCode kcode = parseResponse(response);
                        // Success is always reported with status 200.
                        listener.onComplete(new RalrinexResponse<RalrinexCode>(200, kcode));
                    } catch (JSONException e) {
                        listener.onError(new RalrinexError(-1, 3, e.getMessage()));
                    }

                }

                @Override
                public void onError(RalrinexError e) {
                    Logger.e(TAG, "onError on makeGetRequest " + e);
                    listener.onError(e);

                }
            });
        } catch (Exception e) {
            // Errors thrown while starting the request reach the listener as code -1, 3 with the
            // exception message.
            listener.onError(new RalrinexError(-1, 3, e.getMessage()));

        }
    }


    /**
     * All five keys must be present with matching types. A missing key or wrong type throws
     * JSONException, which the callers turn into an error result.
     */
    private static RalrinexCode parseResponse(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        return new RalrinexCode(json.getString("result"), json.getBoolean("error"), json.getString("error_description"), json.getInt("time"), json.getBoolean("forced"));
    }

}
