package com.samsung.klmsagent.bean;

import android.content.ContentValues;

/**
 *
 * <p>Title:RequestLog</p>
 * <p>Description:It keep tracking of the request information for further processing.</p>
 *
 */
public class RequestLog extends KLMSComponent {

    /**
     * Unique identifier of the object
    */
    private String id;

    /**Request information as json format*/
    private String jsonRequest;

    /**Time at which request created*/
    private long time;

    /**Request type */
    private int requestType;

    /**
     * Gets the request id
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the request id.
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the json formatted request.
     * @return  json request
     */
    public String getJsonRequest() {
        return jsonRequest;
    }

    /**
     * Sets the json formatted request.
     * @param jsonRequest
     *            the jsonRequest to set
     */
    public void setJsonRequest(String jsonRequest) {
        this.jsonRequest = jsonRequest;
    }

    /**
     * Gets the request type.
     * @return
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * Sets the request type.
     * @param requestType
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    /**
     * Gets the time
     * @return
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets the time.
     * @param time
     */
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public ContentValues getContentValue() {

        ContentValues cv = new ContentValues();
        // _id is not written. id is filled only by extractData from the _id column, so a log made
        // with the constructor has a null id until it is read back.
        cv.put("request_type", requestType);
        cv.put("request_object", jsonRequest);
        cv.put("TIME", time);

        return cv;
    }

    /**
     * Constructor used to initiate RequestLog object
     */
    public RequestLog()
    {

    }

    /**
     * Constructor used to initiate RequestLog object
     * @param json
     * @param type
     * @param time
     */
    public RequestLog(final String json, final int type, final long time)
    {
        jsonRequest=json;
        requestType=type;
        this.time=time;
    }

    /**
     * @return specific bean's id as String.
     */
    @Override
    public String getID() {

        return id;
    }

    @Override
    public String[] getColumns() {

        // Columns are matched by name in extractData, so their order does not matter.
        return new String[] { "_id", "request_type", "request_object",
                "TIME", "_id" };
    }

    @Override
    public void extractData(String columnName, Object value) {

        if (value == null)
            return;

        if ("request_type".equalsIgnoreCase(columnName)) {
            setRequestType(Integer.valueOf(""+value));
        }
        else if ("request_object".equalsIgnoreCase(columnName)) {
            setJsonRequest(""+value);
        }
        else if ("TIME".equalsIgnoreCase(columnName)) {
            // TIME is parsed as a long. Text that is not an integer throws NumberFormatException.
            setTime(Long.valueOf(""+value));
        }
        else if ("_id".equalsIgnoreCase(columnName)) {
            setId(String.valueOf(value));
        }

    }

    @Override
    public String getTableName() {

        return "log_db";
    }

    @Override
    public String getDeleteQuery() {

        // Rows are deleted by the database _id. Until id is read back, the single argument is
        // null.
        return "_id=?";
    }

    @Override
    public String[] getDeleteQueryArgs() {

        return new String[]{id};
    }

    @Override
    public String toString() {
        // The full JSON request is included, so this text grows with the request body.
        return "RequestLog [id=" + id + ", jsonRequest=" + jsonRequest
                + ", requestType=" + requestType + ", time=" + time + "]";
    }


}
