package com.ralrinex.org;

/**
 * This class is used for synchronous calls of REST functions
 * It can return an object related to the function and can check before if there was some error or not.
 *
 */
public class RalrinexResult<T> {
	
	/**
	 * When error is true, use getErrorResult; result may then be null.
	 */
	private boolean error;
	private T result;
	private RalrinexError errorResult;
	
	public RalrinexResult(boolean error, T result,RalrinexError errorResult) {
		this.error = error;
		this.result = result;
		this.errorResult = errorResult;
	}

	/**
	 * Getter for the object resulting from the communication with Ralrinex server.
	 * @return Object attached related to an request
	 */
	public T getResult(){
		return result;
	}
	
	/**
	 * Checks if the request got properly executed or not, depending in the communication errors and/other possible errors from the Ralrinex server.
	 * @return Communication error exist or not
	 */
	public boolean hasError(){
		return error;
	}

	/**
	 * Getter for the possible communications error with Ralrinex server.
	 * @return Error type
	 */
	public RalrinexError getErrorResult(){
		return errorResult;
	}

}
