package com.ralrinex.org;

/* Class used in relation with the RalrinexListener */

/**
 * Response of a successful request sent to the Ralrinex cloud.
 */
public class RalrinexResponse<T>{

	/**
	 * statusCode is the code of a successful request; content is null when built without one.
	 */
	private int statusCode;
	private T content;
	
	public RalrinexResponse(int statusCode) {
		this.statusCode = statusCode;
		this.content = null;
	}
	
	public RalrinexResponse(int statusCode, T content) {
		this.statusCode = statusCode;
		this.content = content;
	}
	
	/**
	 * Getter for the status code.
	 * @return Code
	 */
	public int getStatusCode(){
		return statusCode;
	}
	
	/**
	 * Get the object resulting from the communication with Ralrinex.
	 * @return The object
	 */
	public T getContent(){
		return content;
	}
	
	

}
