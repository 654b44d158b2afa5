package com.ralrinex.org;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents an error returned by a Ralrinex request.
 */
public class RalrinexError{

	private int statusCode;
	private String statusReason;
	private int subcode;
	private String exception;
	private String description;
	private String message;

	public RalrinexError(int statusCode, String statusReason, int subcode, String exception, String description,
			String message) {
		super();
		this.statusCode = statusCode;
		this.statusReason = statusReason;
		this.subcode = subcode;
		this.exception = exception;
		this.description = description;
		this.message = message;
	}
	
	/**
	 * Short form with empty strings for the fields it does not take.
	 */
	public RalrinexError(int statusCode, int subcode, String description) {
		super();
		this.statusCode = statusCode;
		this.statusReason =  "";
		this.subcode = subcode;
		this.exception =  "";
		this.description = description;
		this.message =  "";
	}

	/**
	 * Constructor Builder
	 * @param jsonString String encoded json Ralrinex error.
	 */
public RalrinexError(String jsonString) throws JSONException  {

		// Missing keys get fallbacks instead of failing: status -1, code -3, description
		// "Malformed response", the rest empty. Input that is not JSON throws JSONException.
		JSONObject jsonObject = new JSONObject(jsonString); 
		if (jsonObject.has("status"))
			{statusCode = jsonObject.getInt("status");}
		else
			{statusCode = -1;}
		if (jsonObject.has("statusReason"))
			{statusReason = jsonObject.getString("statusReason");}
		else 
			{statusReason =  "";}
		if (jsonObject.has("code"))
			{subcode = jsonObject.getInt("code");}
		else
			{subcode = -3;}
		if (jsonObject.has("exception"))
			{exception =  jsonObject.getString("exception");}
		else
			{exception =  "";}
		if (jsonObject.has("description")) 
			{description =  jsonObject.getString("description");}
		else
			{description =   "Malformed response" ;}      
		if (jsonObject.has("message"))
			{message = jsonObject.getString("message");}
		else
			{message = "";}
	}

	/**
	 * Getter for the status code.
	 * @return Status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Getter for the status
	 * @return Status
	 */
	public String getStatusReason() {
		return statusReason;
	}

	/**
	 * Getter for the subcode.
	 * @return Subcode
	 */
	public int getSubcode() {
		return subcode;
	}

	/**
	 * Getter for the exception.
	 * @return Exception
	 */
	public String getException() {
		return exception;
	}
	/**
	 * Getter for the error description.
	 * @return Description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Getter for the error message
	 * @return Message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "status: " + statusCode + "\nstatusReason: " + statusReason + "\ncode: " + subcode + "\nexception: " + exception + "\ndescription: " + description + "\nmessage: " + message;
	}

}
