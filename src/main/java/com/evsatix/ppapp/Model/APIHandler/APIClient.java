/*
 * Sends an SMS through an HTTP gateway and reports the result to an ISendSMSRequestFinished
 * listener. Each call runs an AsyncTask. Its background step builds a Retrofit adapter, makes the
 * blocking GET and parses the body into an SMSRequestResponse. Its onPostExecute step runs on the
 * main thread and sorts the result into success, or failure with a status code.
 */
package com.evsatix.ppapp.Model.APIHandler;

import android.os.AsyncTask;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class APIClient {

    public static final String SMS_URL = "https://webapi.sms-provider.example/CommonWebApi";

    private static final String TAG = APIClient.class.getSimpleName();

    public APIClient() {
    }

    public void sendSMSMessageToPhoneNumber(final String message, final String phoneNumber, final String sender, final ISendSMSRequestFinished listener) {

        new AsyncTask<Void, Void, SMSRequestResponse>() {
            @Override
            protected SMSRequestResponse doInBackground(Void... voids) {

                // A new adapter is built on every send. The endpoint comes from the "sms.endpoint"
                // system property when it is set, and from SMS_URL otherwise.
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(System.getProperty("sms.endpoint", SMS_URL))
                        .build();
                IAPIService service = restAdapter.create(IAPIService.class);

                try {
                    // Uses the blocking overload, which is why this runs in doInBackground; it
                    // returns the raw body, read here as the gateway's JSON object.
                    Response response = service.sendVerificationMessage(APIKeys.WEBAPI_ZED_PARTNER, APIKeys.WEBAPI_ZED_ACCESS, phoneNumber, message, sender);
                    // The body is cast to TypedByteArray and decoded as UTF-8 JSON. A network,
                    // cast, encoding or JSON error falls into the catch below and becomes a null
                    // result.
                    return new SMSRequestResponse(new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes(), "UTF-8")));
                } catch (Exception ignore) {
                }

                // Null is the only signal onPostExecute gets that the request itself failed.
                return null;
            }

            @Override
            protected void onPostExecute(SMSRequestResponse smsRequestResponse) {
                super.onPostExecute(smsRequestResponse);
                // There are three outcomes. A response with CodStatus 0 is a success. A null
                // response is reported as HTTP 500. A parsed response with another CodStatus
                // passes that code on; it is -1 if the field was missing. Both failure cases use
                // the same message resource.
                if (smsRequestResponse != null && smsRequestResponse.isSuccess()) {
                    listener.onSendSMSRequestFinishedSuccess(smsRequestResponse);
                } else if (smsRequestResponse == null) {
                    listener.onSendSMSRequestFinishedFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, R.string.on_sms_send_error);
                } else {
                    listener.onSendSMSRequestFinishedFailure(smsRequestResponse.CodStatus, R.string.on_sms_send_error);
                }
            }
        }.execute();

    }
}
