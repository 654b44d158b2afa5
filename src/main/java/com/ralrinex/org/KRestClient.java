/*
 * Sends HTTP GET, POST, PUT and DELETE requests and file uploads through the Apache HttpClient,
 * using connection and socket timeouts taken from Ralrinex. The public entry points build an
 * HttpUriRequest and hand it to executeRequest. executeRequest waits for connectivity using the
 * configured retry intervals, then calls serverConnection, which executes the request, retries on
 * timeouts, decodes gzip bodies and turns the status into a result or an error. A null Handler
 * selects the synchronous path, where the outcome is returned; a non-null Handler selects the
 * asynchronous path, where the outcome is posted as a Bundle to a main-looper handler that calls
 * KRestListener. While batch mode is on, the execute methods only append RalrinexRequest objects
 * to a static buffer, which callers read and clear through the static accessors.
 */
package com.ralrinex.org;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralrinex.org.batch.RalrinexRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Static HTTP helper: every request runs through executeRequest, and results reach callers either
 * as a returned RalrinexResult (sync) or as a Bundle message on the main looper (async). All state
 * is static and shared by every caller.
 */
public class KRestClient {

	/**
	 * Selects the HttpUriRequest subclass, and whether params go into the query string (GET) or
	 * into the request body.
	 */
	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Index into Ralrinex.getRetryIntervals() for timeout retries; reset to 0 at the start of each
	 * executeRequest and shared by all threads.
	 */
	private static int retry_count = 0;
	/**
	 * When true, executeAsync and executeSync queue requests in requestsBuffer instead of sending
	 * them; it is toggled by startQueuingRequests and stopQueuingRequests.
	 */
	private static boolean batch = false;
	/**
	 * Created lazily by the first queued execute call and kept across stopQueuingRequests; only
	 * resetRequestsQueue empties it.
	 */
	private static ArrayList<RalrinexRequest> requestsBuffer;

	private static final String TAG = "KRestClient";
	
	public static void executeAsync(final RequestMethod method,
			final String url, final ArrayList<NameValuePair> headers,
			final ArrayList<NameValuePair> params, final KRestListener listener) throws Exception
			{

		// Logging only: iterating a null headers or params list throws, and the empty catch lets
		// the call continue, since the code below checks both lists for null.
		try {
			Logger.i(TAG, "URL: " + method + " " + url);

			for (NameValuePair h : headers) {
				Logger.i(TAG, "HEADERS: " + h.getName() + ": " + h.getValue());
			}

			for (NameValuePair p : params) {
				Logger.i(TAG, "PARAMS: " + p.getName() + ": " + p.getValue());
			}
		} catch (Exception e) {
		}

		// Built on the caller's thread but bound to the main looper, so onComplete and onError run
		// on the main thread; it reads the Bundle keys written by serverConnection and
		// sendErrorToHandler.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (!msg.getData().getBoolean("hasError")) {
				
					listener.onComplete(msg.getData().getString("response"));
				} else {
					RalrinexError error = new RalrinexError(msg.getData().getInt(
							"statusCode"), msg.getData().getString(
							"statusReason"), msg.getData().getInt("subCode"),
							msg.getData().getString("exception"), msg.getData()
									.getString("description"), msg.getData()
									.getString("message"));
					listener.onError(error);
				}
			}
		};

		// In batch mode nothing is sent: the request is stored and the listener is told of success
		// at once with an empty string.
		if (batch) {
			RalrinexRequest req = new RalrinexRequest(method, url, headers,
					params);
			if (requestsBuffer == null) {
				requestsBuffer = new ArrayList<RalrinexRequest>();
			}

			requestsBuffer.add(req);
			Logger.i(TAG, method.name() + " Request was stored");
			listener.onComplete("");
		} else {
			// Each call builds and sends its request on a new thread, and executeRequest blocks
			// that thread during retry sleeps and the network call.
			Thread new_thread = new Thread() {
				public void run() {
					HttpUriRequest request = null;
					switch (method) {
					case GET: {
						// Example: params [(q, "a b"), (n, "1")] give "?q=a+b&n=1"; values are
						// URL-encoded but names are not. A non-null empty list leaves just "?" on
						// the URL.
						String combinedParams = "";
						if (params != null) {
							combinedParams += "?";
							for (NameValuePair p : params) {
								String paramString = "";
								try {
									paramString = p.getName()
											+ "="
											+ URLEncoder.encode(p.getValue(),
													"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								// A length of 1 means only the "?" is present, so the first pair
								// is added without a leading "&".
								if (combinedParams.length() > 1) {
									combinedParams += "&" + paramString;
								} else {
									combinedParams += paramString;
								}
							}
						}
						request = new HttpGet(url + combinedParams);
						break;
					}
					case POST: {
						request = new HttpPost(url);
						break;
					}
					case PUT: {
						request = new HttpPut(url);
						break;
					}
					case DELETE: {
						request = new HttpDelete(url);
						break;
					}
					default:
						break;
					}

					if (headers != null) {
						for (NameValuePair h : headers) {
							request.addHeader(h.getName(), h.getValue());
						}
					}

					// For a body-carrying method, only the first param's value becomes the UTF-8
					// string body; its name and any further params are ignored.
					if (params != null && method != RequestMethod.GET) {
						try {

							StringEntity se = new StringEntity(params.get(0).getValue(),
									"UTF-8");
							((HttpEntityEnclosingRequestBase) request)
									.setEntity(se);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// The returned result is discarded here; the outcome reaches the listener
					// through the handler.
					executeRequest(handler, request, url);
				}
			};
			new_thread.start();
		}
			}

	/**
	 * Returns null when batch mode stores the request. Otherwise it blocks the calling thread,
	 * retry sleeps included, until executeRequest yields a result.
	 */
	public static RalrinexResult<String> executeSync(final RequestMethod method, final String url,
			final ArrayList<NameValuePair> headers,
			final ArrayList<NameValuePair> params) {
		
		try {
			Logger.i(TAG, "URL: " + method + " " + url);

			for (NameValuePair h : headers) {
				Logger.i(TAG, "HEADERS: " + h.getName() + ": " + h.getValue());
			}

			for (NameValuePair p : params) {
				Logger.i(TAG, "PARAMS: " + p.getName() + ": " + p.getValue());
			}
		} catch (Exception e) {
		}

		RalrinexResult<String> result = null;
		if (batch) {
			RalrinexRequest req = new RalrinexRequest(method, url, headers,
					params);
			if (requestsBuffer == null) {
				requestsBuffer = new ArrayList<RalrinexRequest>();
			}

			requestsBuffer.add(req);
			Logger.i(TAG, method.name() + " Request was stored");
		} else {
			HttpUriRequest request = null;
			switch (method) {
			case GET: {
				String combinedParams = "";
				if (params != null) {
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = "";
						try {
							paramString = p.getName() + "="
									+ URLEncoder.encode(p.getValue(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}
				}
				request = new HttpGet(url + combinedParams);
				break;
			}
			case POST: {
				request = new HttpPost(url);
				break;
			}
			case PUT: {
				request = new HttpPut(url);
				break;
			}
			case DELETE: {
				request = new HttpDelete(url);
				break;
			}
			default:
				break;
			}

			if (headers != null) {
				for (NameValuePair h : headers) {
					request.addHeader(h.getName(), h.getValue());
				}
			}

			if (params != null && method != RequestMethod.GET) {
				try {

					StringEntity se = new StringEntity(params.get(0).getValue(),
							"UTF-8");
					((HttpEntityEnclosingRequestBase) request).setEntity(se);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// A null handler makes executeRequest and serverConnection return the outcome instead
			// of posting it.
			result = executeRequest(null, request, url);
		}
		
		

		return result;
	}

	/**
	 * Streams the file as the body of a PUT, with the content length taken from file.length().
	 * Only a missing file becomes an error result; other exceptions propagate to the caller.
	 */
	public static RalrinexResult<String> uploadFileSync(final File file,
			final String url, final ArrayList<NameValuePair> headers) throws Exception
			{
		
		final HttpPut request = new HttpPut(url);
		if (headers != null) {
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}
		}
		RalrinexResult<String> result = null;
		try {

			FileInputStream in = new FileInputStream(file);
			InputStreamEntity inputStreamEntity = new InputStreamEntity(
					in, file.length());
			// guessContentTypeFromName looks only at the file name; when it returns null, no
			// Content-Type is set on the entity.
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			if(mime != null){
				inputStreamEntity.setContentType(mime);
			}
			
			request.setEntity(inputStreamEntity);

			result = executeRequest(null, request, url);
			// Closed after executeRequest, since the entity reads from this stream while the
			// request is sent.
			in.close();
		} catch (FileNotFoundException e) {
			
			 RalrinexError error = new RalrinexError(
					 -1, // statusCode:
					 -1, // subcode:
					 e.getMessage()); // message:
			result = new RalrinexResult<String>(true, null, error);
		}

		return result;
	}

	/**
	 * Same upload on a worker thread. Note that the error handler here rebuilds RalrinexError from
	 * only statusCode, subCode and message.
	 */
	public static void uploadFileAsync(final File file, final String url,
			final ArrayList<NameValuePair> headers, final KRestListener listener)
			throws Exception {
		
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (!msg.getData().getBoolean("hasError")) {
					listener.onComplete(msg.getData().getString("response"));
				} else {
					RalrinexError error = new RalrinexError(msg.getData().getInt(
							"statusCode"), msg.getData().getInt("subCode"), msg
							.getData().getString("message"));
					listener.onError(error);
				}
			}
		};

		Thread new_thread = new Thread() {
			public void run() {
				final HttpPut request = new HttpPut(url);
				if (headers != null) {
					for (NameValuePair h : headers) {
						request.addHeader(h.getName(), h.getValue());
					}
				}
				try {

					FileInputStream in = new FileInputStream(file);
					InputStreamEntity inputStreamEntity = new InputStreamEntity(
							in, file.length());
					String mime = URLConnection.guessContentTypeFromName(file.getName());
					if(mime != null){
						inputStreamEntity.setContentType(mime);
					}
					
					request.setEntity(inputStreamEntity);

					executeRequest(handler, request, url);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					
					RalrinexError error = new RalrinexError(
							 -1, // statusCode:
							 -1, // subErrorCode:
							 e.getMessage()); // message:
					// Called directly on the worker thread rather than through the handler, so
					// this onError does not run on the main thread.
					listener.onError(error);
				}
			}
		};
		new_thread.start();
	}

	/**
	 * Creates a new DefaultHttpClient per call with the Ralrinex timeouts, resets retry_count,
	 * then either connects at once or waits for connectivity. With a null handler it returns the
	 * outcome; with a handler it posts the outcome and returns null.
	 */
	private static RalrinexResult<String> executeRequest(Handler handler, HttpUriRequest request,
			String url) {
		
		// sets request timeout
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				Ralrinex.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters,
				Ralrinex.getSocketTimeout());
		HttpClient client = new DefaultHttpClient(httpParameters);

		// Reset before serverConnection so that each request starts its timeout retries at the
		// first interval.
		retry_count = 0;
		boolean error = true;
		

		if (Utils.isOnlineNoToast(Ralrinex.getContext())) {
			if(handler == null){
				return serverConnection(null, client, request);
			}else{
				serverConnection(handler, client, request);
			}
		} else {
			
			try {
				// get retry intervals in miliseconds
				long[] retry = Ralrinex.getRetryIntervals();

				// Example: intervals {1000, 2000} with the device offline throughout. It sleeps
				// 1000 ms and checks, sleeps 2000 ms and checks, then reports Connection Error
				// after about 3 seconds. The first check that finds the device online sends the
				// request and ends the loop.
				if (retry.length > 0) {

					for (int i = 0; i < retry.length; i++) {
						// sets thread to sleep for the value of the current
						// retry interval in miliseconds
						Thread.sleep(retry[i]);

						Logger.v(TAG, "waits" + retry[i] + "miliseconds");

						// tries to execute the request again
						if (Utils.isOnlineNoToast(Ralrinex.getContext())) {

							if(handler == null){
								return serverConnection(null, client, request);
							}else{
								serverConnection(handler, client, request);
							}
							error = false;
							break;
						}

					}

					// error stays true only when no check found the device online.
					if (error) {

						RalrinexError ralrinexError = new RalrinexError(
							 -1, // statusCode:
							 -1, // subcode:
							 "Connection Error"); 

						if(handler == null){
							return new RalrinexResult<String>(true, null, ralrinexError);
						}else{
							// The handler path reports subcode 1 here, while the returned result
							// carries -1.
							sendErrorToHandler(
									handler, // handler:
									-1, // statusCode:
									"", // statusReason:
									1, // subcode:
									"", // exception:
									"", // description:
									"Connection Error"); // message:
						}
					}
				} else {

					// An empty interval array means no waiting: an offline device fails
					// immediately.
					RalrinexError ralrinexError = new RalrinexError(
						 -1, // statusCode:
						 -1, // subcode:
						 "Connection Error"); 
					if(handler == null){
						return new RalrinexResult<String>(true, null, ralrinexError);
					}else{
						sendErrorToHandler(
								handler, // handler:
								-1, // statusCode:
								"", // statusReason:
								1, // subcode:
								"", // exception:
								"", // description:
								"Connection Error"); // message:
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();

				RalrinexError ralrinexError = new RalrinexError(
					 -1, // statusCode:
					 -1, // subcode:
					 "Connection Error");
				if(handler == null){
					return new RalrinexResult<String>(true, null, ralrinexError);
				}else{
					// An interruption during a sleep is reported on the handler path with subcode
					// 2 and the exception text.
					sendErrorToHandler(
							handler, // handler:
							-1, // statusCode:
							"", // statusReason:
							2, // subcode:
							e.getMessage(), // exception:
							"", // description:
							e.getMessage()); // message:
					
				}
			}
		}
		
		// Reached only on the handler path, where the outcome has already been posted.
		return null;
	}

	/**
	 * Writes the Bundle keys that executeAsync's handler reads, with hasError set to true.
	 * uploadFileAsync's handler reads only statusCode, subCode and message.
	 */
	private static void sendErrorToHandler(Handler handler,
			int statusCode, String statusReason, int subCode, String exception,
			String description, String message) {

		Message msg = new Message();
		Bundle bd = new Bundle();

		bd.putInt("statusCode", statusCode);
		bd.putInt("subCode", subCode);
		bd.putString("message", message);
		bd.putString("description", description);
		bd.putString("statusReason", statusReason);
		bd.putString("exception", exception);
		bd.putBoolean("hasError", true);

		msg.setData(bd);
		handler.sendMessage(msg);
	}

	/**
	 * Executes the request and classifies the outcome. A 2xx status becomes a success with the
	 * decoded body, and any other status becomes a RalrinexError parsed from the body. Timeouts
	 * trigger a recursive retry after the next interval from Ralrinex.getRetryIntervals().
	 */
	private static RalrinexResult<String> serverConnection(Handler handler, HttpClient client,
			HttpUriRequest request) {

		HttpResponse httpResponse;
		try {
			httpResponse = client.execute(request);

			int responseCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			boolean zipped = false;

			// checks the content-encoding header to know what kind of response
			// was sent (ziped o not ziped)
			Header[] header = httpResponse.getAllHeaders();
			for (Header h : header) {
				// Matching is exact and case-sensitive: a header "content-encoding: gzip" or the
				// value "GZIP" leaves zipped false, so the body is read as plain text.
				if (h.getName().equals("Content-Encoding")
						&& h.getValue().equals("gzip")) {
					zipped = true;
				}
			}

			// if the statusCode is between 200 and 299 the
			// response was successfull, so the message
			// containing the response is sent with the hasError attribute to
			// false
			if (responseCode >= 200 && responseCode <= 299) {

				String response;
				// The Bundle is filled on both paths but sent only when a handler exists.
				Message msg = new Message();
				Bundle bd = new Bundle();

				if (entity != null) {
					if (zipped) {
						// decompress the content
						GZIPInputStream instream = new GZIPInputStream(
								entity.getContent());
						response = convertGZIPStreamToString(instream);
						instream.close();

					} else {
						// convert response from stream to string (no ziped)
						response = convertStreamToString(entity.getContent());
					}

				} else {

					// Example: a 204 with no entity yields the response string "204".
					response = String.valueOf(responseCode);
				}

				bd.putString("response", response);
				bd.putBoolean("hasError", false);

				msg.setData(bd);
				
				if(handler == null){
					return new RalrinexResult<String>(false, response, null);
				}else{
					handler.sendMessage(msg);
				}

			} else {

				String response;

				// The error body is decoded the same way as a success body, then logged and parsed
				// as JSON.
				if (zipped) {
					// decompress the content
					GZIPInputStream instream = new GZIPInputStream(
							entity.getContent());

					response = convertGZIPStreamToString(instream);
					instream.close();

				} else {
					// convert the response from stream to string (no ziped)
					response = convertStreamToString(entity.getContent());
				}

				Logger.e(TAG, response);

				// the error is returned or sent via bundle with the hasError
				// flag setted to true
				
				RalrinexError error = null;
				
				// RalrinexError(String) parses the body as JSON; a body that is not valid JSON
				// becomes statusCode -1 with subcode 3.
				try {
					error = new RalrinexError(response);
				} catch (JSONException e1) {
					error = new RalrinexError(
							 -1, // statusCode:
							 3, // subcode:
							 "Malformed response"); // message:
				}
				
				
				if(handler == null){
					// The sync result gets a fresh RalrinexError carrying all six fields of the
					// parsed error.
					RalrinexError ralrinexError = new RalrinexError(
							error.getStatusCode(), // statusCode:
							error.getStatusReason(), // statusReason:
							error.getSubcode(), // subcode:
							error.getException(), // exception:
							error.getDescription(), // description:
							error.getMessage()); // message:
					return new RalrinexResult<String>(true, null, ralrinexError);
				}else{
					sendErrorToHandler(
							handler, // handler:
							error.getStatusCode(), // statusCode:
							error.getStatusReason(), // statusReason:
							error.getSubcode(), // subcode:
							error.getException(), // exception:
							error.getDescription(), // description:
							error.getMessage()); // message:
				}
				
				
			}
			// Reached only on the handler path, since each sync branch above returns.
			Logger.i(TAG, "RESPONSE CODE: " + responseCode);
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException and SocketTimeoutException are IOException subclasses, so
			// their catches must come before the generic Exception catch to be reached; both retry
			// the same way.
			e.printStackTrace();

			// getting the timeout value in array form
			// for each position in the array there is a diferent timeout value,
			// one for each retry
			long[] retry = Ralrinex.getRetryIntervals();

			// the retry_count is between 0 and the lenght of the retry array
			if (retry.length > 0 && retry_count < retry.length) {

				// Example: intervals {500, 1000} and three timeouts in a row. It waits 500 ms
				// (retry_count 1), then waits 1000 ms (retry_count 2), and the third timeout finds
				// retry_count equal to the length and reports 508. A request thus gets at most
				// length + 1 attempts, all through the same client.
				try {
					Thread.sleep(retry[retry_count]);
					Logger.v(TAG, "waits" + retry[retry_count] + "miliseconds");

					retry_count++;
					// The recursive call reuses the client and the request, and its return value
					// is passed up so that the sync caller gets the final outcome.
					return serverConnection(handler, client, request);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					
					if(handler == null){
						RalrinexError ralrinexError = new RalrinexError(
								508, // statusCode:
								0, // subcode:
								e1.getMessage()); // message:
						return new RalrinexResult<String>(true, null, ralrinexError);
					}
					
					sendErrorToHandler(
							handler, // handler:
							508, // statusCode:
							"", // statusReason:
							0, // subcode:
							e1.getMessage(), // exception:
							"", // description:
							e1.getMessage()); // message:
					
				}

			} else {
				
				// A timeout with no retries left is reported as status 508 with subcode 0.
				if(handler == null){
					RalrinexError ralrinexError = new RalrinexError(
							508, // statusCode:
							 0, // subcode:
							e.getMessage()); // message:
					return new RalrinexResult<String>(true, null, ralrinexError);
				}
				
				sendErrorToHandler(
						handler, // handler:
						508, // statusCode:
						"", // statusReason:
						0, // subcode:
						e.getMessage(), // exception:
						"", // description:
						e.getMessage()); // message:

			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			// getting the timeout value in array form
			// for each position in the array there is a diferent timeout value,
			// one for each retry
			long[] retry = Ralrinex.getRetryIntervals();

			// the retry_count is between 0 and the lenght of the retry array
			if (retry.length > 0 && retry_count < retry.length) {

				// Same retry rule as a connection timeout, sharing retry_count, so connection and
				// read timeouts together use up the same intervals.
				try {
					Thread.sleep(retry[retry_count]);
					Logger.v(TAG, "waits" + retry[retry_count] + "miliseconds");
					retry_count++;
					return serverConnection(handler, client, request);
				} catch (InterruptedException e1) {
					e1.printStackTrace();

					if(handler == null){
						RalrinexError ralrinexError = new RalrinexError(
								508, // statusCode:
								0, // subcode:
								e1.getMessage()); // message:
						return new RalrinexResult<String>(true, null, ralrinexError);
					}

					sendErrorToHandler(
							handler, // handler:
							508, // statusCode:
							"", // statusReason:
							0, // subcode:
							e1.getMessage(), // exception:
							"", // description:
							e1.getMessage()); // message:
				}

			} else {

				if(handler == null){
					RalrinexError ralrinexError = new RalrinexError(
							508, // statusCode:
							0, // subcode:
							e.getMessage()); // message:
					return new RalrinexResult<String>(true, null, ralrinexError);
				}

				sendErrorToHandler(
						handler, // handler:
						508, // statusCode:
						"", // statusReason:
						0, // subcode:
						e.getMessage(), // exception:
						"", // description:
						e.getMessage()); // message:

			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any other failure, such as an I/O error while reading the body, maps to status -1,
			// subcode 0, with the exception message.
			if(handler == null){
				RalrinexError ralrinexError = new RalrinexError(
						-1, // statusCode:
						0, // subcode:
						e.getMessage()); // message:
				return new RalrinexResult<String>(true, null, ralrinexError);
			}
			
			sendErrorToHandler(
					handler, // handler:
					-1, // statusCode:
					"", // statusReason:
					0, // subcode:
					e.getMessage(), // exception:
					"", // description:
					e.getMessage()); // message:
		}
		
		// Reached only on the handler path.
		return null;
	}

	/**
	 * Reads with the platform default charset. A single-line body loses its trailing newline,
	 * while multi-line bodies keep one after every line, including the last. A read error is
	 * thrown to the caller, which reports it as a failed request.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// n counts the lines read. Example: the body "ok\n" gives "ok", while "a\nb" gives
		// "a\nb\n".
		int n = 0;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				n++;
			}
			if (n == 1) {
				// drop the newline appended to a single-line response
				sb.deleteCharAt(sb.length() - 1);
			}
		} finally {
			// Closing in finally releases the entity stream even when readLine throws.
			is.close();
		}
		return sb.toString();
	}

	// reads a gzip-compressed stream into a string
	private static String convertGZIPStreamToString(GZIPInputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		try {

			// Decodes as UTF-8, unlike convertStreamToString, which uses the platform charset; the
			// same single-line newline rule applies.
			Reader decoder = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(decoder);

			String line = null;
			int n = 0;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				n++;
			}

			if (n == 1) {
				sb.deleteCharAt(sb.length() - 1);
			}

		} finally {
			// Closes the GZIPInputStream; serverConnection also closes it after this returns.
			is.close();
		}

		return sb.toString();
	}

	/**
	 * Appends to the shared buffer, which exists only after a queued execute call has created it.
	 */
	public static void addRequest(RalrinexRequest req) {
		requestsBuffer.add(req);
	}

	/**
	 * Affects every caller, since batch is static; requests already queued are kept.
	 */
	public static void startQueuingRequests() {
		batch = true;
	}

	/**
	 * Later calls send requests immediately again; queued requests stay in the buffer until
	 * resetRequestsQueue.
	 */
	public static void stopQueuingRequests() {
		batch = false;
	}

	/**
	 * Empties the list in place, so a reference obtained from getRequestsBuffer sees it empty too.
	 */
	public static void resetRequestsQueue() {
		if (requestsBuffer != null)
			requestsBuffer.clear();
	}

	public static boolean isBatchEnabled() {
		return batch;
	}

	/**
	 * Returns the live list rather than a copy, and null until the first queued execute call
	 * creates it.
	 */
	public static ArrayList<RalrinexRequest> getRequestsBuffer() {
		return requestsBuffer;
	}

}
