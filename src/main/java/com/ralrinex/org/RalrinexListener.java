package com.ralrinex.org;

/**
 * Listener class that encapsulates the callbacks of an asynchronous Ralrinex request
 */
public interface RalrinexListener<T> {
	/**
	 * Called when a request finished successfully
	 * @param response
	 */
	public void onComplete(RalrinexResponse<T> response);
	/**
	 * Called when a request failed
	 * @param error
	 */
	public void onError(RalrinexError error);

}
