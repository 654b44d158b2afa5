/*
 * Holds the status code and description from the gateway's JSON reply, and counts CodStatus 0 as
 * success. A missing or non-numeric CodStatus leaves the code at -1, so isSuccess returns false.
 */
package com.evsatix.ppapp.Model.APIHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSRequestResponse {

    int CodStatus = -1;

    String descrip;

    public SMSRequestResponse(JSONObject jsonObject) {
        try {
            this.CodStatus = jsonObject.getInt("CodStatus");
            this.descrip = jsonObject.getString("descrip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return CodStatus == 0;
    }
}
