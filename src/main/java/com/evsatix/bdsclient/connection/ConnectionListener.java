package com.evsatix.bdsclient.connection;

/**
 * Callback with actions to execute on a success or error request state
 */
public interface ConnectionListener {
	/**
	 * Both methods are called on the main thread through the handler.
	 */
	public void onSuccess(String response);
	public void onError(String errorMessage);
}
