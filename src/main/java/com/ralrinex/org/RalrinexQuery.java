package com.ralrinex.org;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Class that encapsulates the creation of a Ralrinex query.
 * 
 */
public class RalrinexQuery {
    public static final String FIND_QUERY = "FIND";
    public static final String COUNT_QUERY = "COUNT";
    public static enum OrderDirection {ASC,DESC};
    public static enum QueryType {FIND, COUNT};

    private ArrayList<String> authenticators;
    private String queryString;
    private ArrayList<String> projectionFields;
    private JSONArray order;
    private int skip;
    private int limit;

    private QueryType type;
    
    /**
     * Query authenticators associated to the query.
     * @param authenticators
     */
    public void whereAuthenticatorsAreEqualTo(ArrayList<String> authenticators){
        this.authenticators = authenticators;
    }

    /**
     * Gets the private authenticator list
     * @return
     */
    public ArrayList<String> getAuthenticators() {
        return authenticators;
    }

    /**
     * Sets the query string to be put in the where field.
     * @param qString
     */
    public void where(String qString) {
    	this.queryString = qString;
    }

    /**
     * Returns the associated query string to the where field.
     * @return
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Clearly specifies that you want the response to return a set of fields.
     * @param fields
     */
    public void returnFields(ArrayList<String> fields){
        this.projectionFields = fields;
    }

    /**
     * Returns the private field, {@link RalrinexQuery#returnFields(ArrayList)}
     * @return
     */
    public ArrayList<String> getProjectionFields(){
        return projectionFields;
    }

    /**
     * Kind of query parameter like in the reference.
     * @param queryType
     */
    public void setType(QueryType queryType) {
        this.type = queryType;
    }

    public void setOrder(JSONArray orderObject){
        this.order = orderObject;
    }

    public void addOrderField(String field, OrderDirection direction){
        if (order == null) {
            order = new JSONArray();
        }

        JSONObject orderField = new JSONObject();
        try {
            orderField.put("field", field);
            orderField.put("direction", direction.name());
            order.put(orderField);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONArray getOrder(){
        return order;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getSkip() {
        return skip;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
	public String toString(){
        HashMap<String,Object> parsedQuery = new HashMap<String,Object>();
        try {
            if (authenticators != null) {
            	// authenticators and queryString both write to "where"; when both are set the
            	// query string overwrites the authenticators.
            	JSONArray authArray = new JSONArray(JSONValue.toJSONString(authenticators));
                parsedQuery.put("where",authArray);
            }

            if (queryString != null) {
                parsedQuery.put("where",queryString);
            }
            if (projectionFields != null) {
                JSONArray fields = new JSONArray(JSONValue.toJSONString(projectionFields));
                parsedQuery.put("fields",fields);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        if (type != null) {
            parsedQuery.put("type", type.name());
        }
        if (order != null) {
            parsedQuery.put("order", order);
        }

        // Zero or negative skip and limit are left out, so 0 means the server default rather than
        // zero results.
        if (skip > 0) {
            parsedQuery.put("skip", skip);
        }

        if (limit > 0) {
            parsedQuery.put("limit", limit);
        }

        return JSONValue.toJSONString(parsedQuery);
    }

}
