/*
 * Sends one JSON payload as an HTTP POST on a background thread and reports the outcome on the
 * main thread. executeAsync builds a main-looper Handler and starts a thread that opens the
 * connection to the controller's endpoint. On that thread it sets timeouts and method, adds JSON,
 * Basic auth and custom headers, writes the body, then reads the response. Each outcome travels
 * back as a Message whose Bundle holds the text and an error flag, and the Handler turns that into
 * onSuccess or onError. The four steps must run in this order because request settings cannot
 * change once the body stream is opened.
 */
package com.evsatix.bdsclient.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.mementoclient.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Class in charge of doing the HTTP calls using a {@link HttpURLConnection}
 */
public class ConnectionController {
	private BDSClientController controller;
	/**
	 * Reassigned on each executeAsync call and then used by the private helpers on the worker
	 * thread.
	 */
	private HttpURLConnection connection;

	public ConnectionController(BDSClientController controller) {
		this.controller = controller;
	}

	public void executeAsync(final String payload, final ConnectionListener listener) {
		// Bound to the main looper so listener callbacks run on the UI thread, not on the network
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				boolean error = msg.getData().getBoolean("hasError");

				if(!error) {
					listener.onSuccess(msg.getData().getString("message"));
				} else {
					listener.onError(msg.getData().getString("message"));
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(controller.getEndpoint());
					connection = (HttpURLConnection)url.openConnection();
					Logger.w("////////// CONNECTION DETAILS /////////////");
					Logger.i("URL: " + url.toString());

					setConnectionParameters();
					setConnectionHeaders();
					setConnectionPayload(payload);
					manageResponse(handler);
				} catch(Exception e) {
					Log.e("ERROR", e.toString());
					sendMessageToHandler(handler, true, e.toString());
				}
			}

		}).start();
	}

	private void setConnectionParameters() throws ProtocolException {
		this.connection.setReadTimeout(controller.getReadTimeout());
       	this.connection.setConnectTimeout(controller.getConnectionTimeout());
        this.connection.setRequestMethod("POST");
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);
        // Zero asks for the default chunk length, so the body streams without a known
        // Content-Length.
        this.connection.setChunkedStreamingMode(0);
	}

	private void setConnectionHeaders() {
		this.connection.setRequestProperty("Content-Type", "application/json");
		String authHeaderData = controller.getAppId() + ":" + controller.getAppPassword();
		// NO_WRAP keeps the encoded credentials free of line breaks, which a header value cannot
		// contain.
		final String basicAuth = "Basic " + Base64.encodeToString(authHeaderData.getBytes(), Base64.NO_WRAP);
		this.connection.setRequestProperty("Authorization", basicAuth);
		
		Map<String, String> customHeaders = controller.getCustomHeaders();
		
		for(Map.Entry<String, String> entry : customHeaders.entrySet()) {
			this.connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		
		// Credentials are kept out of the log
		Map<String, List<String>> loggedHeaders = new HashMap<String, List<String>>(connection.getRequestProperties());
		loggedHeaders.remove("Authorization");
		Logger.i("HEADERS: " + loggedHeaders.toString());
	}

	private void setConnectionPayload(String jsonPayload) throws IOException {
		// getBytes uses the platform default charset.
		byte[] outputInBytes = jsonPayload.getBytes();
		OutputStream os = this.connection.getOutputStream();
		os.write(outputInBytes);
		os.close();
		Logger.i("PAYLOAD:");
		Logger.i(jsonPayload);
	}

	private void manageResponse(Handler handler) throws IOException {
		// The body was already written, so this call has no further effect; the header and status
		// reads below wait for the server's reply.
		this.connection.connect();
		InputStream is;
		boolean isGzip = false;
		String contentEncoding = connection.getHeaderField("Content-Encoding"); 
		// Only an exact "gzip" value selects the decompressing reader, for both success and error
		// bodies.
		isGzip = (contentEncoding != null && contentEncoding.equals("gzip"));
		int responseCode = this.connection.getResponseCode();
		String message;
		GZIPInputStream gis;
		
		// Status codes 200 to 399 count as success; anything else reads the error stream instead.
		if(responseCode >= 200 && responseCode <= 399) {
			if(isGzip) {
				gis = new GZIPInputStream(connection.getInputStream());
				message = StreamConverter.convertGZIPStreamToString(gis);
			} else {				
				is = this.connection.getInputStream();				
				message = StreamConverter.convertStreamToString(is);
			}

			Logger.i("EVENT SENT. Server response code: " + responseCode);
			sendMessageToHandler(handler, false, message);
		} else {
			if(isGzip) {
				gis = new GZIPInputStream(connection.getErrorStream());
				message = StreamConverter.convertGZIPStreamToString(gis);
			} else {				
				is = this.connection.getErrorStream();				
				message = StreamConverter.convertStreamToString(is);
			}
			
			Logger.w("ERROR RESPONSE: " + responseCode + " - " + message);
			// Example: a 401 with body "denied" reaches onError as "401 - denied".
			sendMessageToHandler(handler, true, responseCode + " - " + message);
		}
	}

	private void sendMessageToHandler(Handler handler, boolean hasError, String message) {
		// Key names must match the ones read in handleMessage above.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("message", message);
		data.putBoolean("hasError", hasError);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
