/*
 * Retrofit description of the gateway's single SMS GET endpoint. Credentials, destination number,
 * text and sender all travel as query parameters. The Callback overload runs asynchronously, while
 * the Response overload blocks and returns the raw reply, which APIClient uses.
 */
package com.evsatix.ppapp.Model.APIHandler;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IAPIService {

    @GET("/api/Sms/")
    void sendVerificationMessage(@Query("zedpartner") String partner, @Query("accesskey") String accessKey, @Query("msisdn") String msisdn,
                                 @Query("smstext") String smsText, @Query("sender") String sender, Callback<SMSRequestResponse> callback);

    @GET("/api/Sms/")
    Response sendVerificationMessage(@Query("zedpartner") String partner, @Query("accesskey") String accessKey, @Query("msisdn") String msisdn,
                                   @Query("smstext") String smsText, @Query("sender") String sender);

}
