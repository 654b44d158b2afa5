/*
 * Sends the requests held in KRestClient's buffer to the server as one PUT to the batch endpoint,
 * either blocking or through a listener. Both paths stop queuing, read the buffer, encode each
 * request with toJson into a JSON array, and pass the array as the single "json" parameter. The
 * queue is cleared through reset only after a successful reply. An empty buffer gives an error
 * with codes -1 and 3 and makes no network call.
 */
package com.ralrinex.org.batch;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Sends the requests collected by KRestClient while queuing is on as one PUT to the "/batch"
 * endpoint, each request serialized by RalrinexRequest.toJson into a JSON array.
 */
public class RalrinexBatch {
	private static String TAG = "Batch";
	
	/**
	 * Blocking variant: returns the server's reply text, or an error result whose value is null.
	 */
	public static RalrinexResult<String> request(){
		// Queuing is switched off before the buffer is read and before the PUT is sent.
		stop();
		ArrayList<RalrinexRequest> requests = KRestClient.getRequestsBuffer();
		// A null buffer is treated like an empty one, so it falls through to the "Requests buffer
		// was void" error.
		if (requests == null) requests = new ArrayList<RalrinexRequest>();
		Logger.i(TAG, "Batch REQUESTS " + requests.toString());
		RalrinexResult<String> result = null;
		
		if(requests.size() > 0){
			// The URL is environment, then server version, then "/batch"; for example, environment
			// E and version v2 give "E/v2/batch".
			String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
			String url = ENDPOINT + "/batch";
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
			JSONArray jsarr = new JSONArray();
			for (int i = 0; i < requests.size(); i++) {
				jsarr.put(requests.get(i).toJson());
			}
			ArrayList<NameValuePair> params =  new ArrayList<NameValuePair>();
			// Two buffered requests become one parameter such as
			// json=[{"method":"PUT",...},{"method":"POST",...}], in buffer order.
			params.add(new BasicNameValuePair("json", jsarr.toString()));
			result = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
			
			if(!result.hasError()){
				Logger.i(TAG, result.getResult());
				// The queue is cleared only here, so after a failure the buffered requests are not
				// reset.
				reset();
			}else{
				Logger.e(TAG, result.getErrorResult().toString());
				// The returned result is rebuilt with a null value and the error of the failed
				// call.
				return new RalrinexResult<String>(true, null, result.getErrorResult());
			}
		}else{
			result = new RalrinexResult<String>(true, null, new RalrinexError(-1,
					3, "Requests buffer was void"));
		}
		
		return result;
	}
	
	/**
	 * Non-blocking variant: the outcome reaches the listener through onComplete or onError, and a
	 * null listener gets no report.
	 */
	public static void requestAsync(final RalrinexListener<String> listener){
		stop();
		ArrayList<RalrinexRequest> requests = KRestClient.getRequestsBuffer();
		if (requests == null) requests = new ArrayList<RalrinexRequest>();
		Logger.i(TAG, "Batch REQUESTS " + requests.toString());
		
		if(requests.size() > 0){
			String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
			String url = ENDPOINT + "/batch";
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
			JSONArray jsarr = new JSONArray();
			for (int i = 0; i < requests.size(); i++) {
				jsarr.put(requests.get(i).toJson());
			}
			ArrayList<NameValuePair> params =  new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("json", jsarr.toString()));
			try {
				KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
					
					@Override
					public void onComplete(String response) {
						if(listener != null){
							Logger.i(TAG, "batch Complete. Response" + response);
							// The reset happens inside the listener check, so it runs only when a
							// listener was given.
							reset();
							// The status is always reported as 200 here, with the raw response
							// text as the body.
							listener.onComplete(new RalrinexResponse<String>(
									200,response));
						}
					}
					
					@Override
					public void onError(RalrinexError e) {
						if(listener != null){
							Logger.e(TAG, "onError on batch "+e);
							listener.onError(e);
						}
					}
				});
			} catch (Exception e) {
				// Exceptions thrown while starting the async call become an error with codes -1
				// and 3 that carries the exception message.
				if(listener != null)
					listener.onError(new RalrinexError(-1,
							3, e.getMessage()));
			}
			
		}else{
			if(listener != null)
				listener.onError(new RalrinexError(-1,
					3, "Requests buffer was void"));
		}
	}
	
	public static void start(){
		KRestClient.startQueuingRequests();
	}
	
	public static void stop(){
		KRestClient.stopQueuingRequests();
	}
	
	public static void reset(){
		KRestClient.resetRequestsQueue();
	}
	
	
}
