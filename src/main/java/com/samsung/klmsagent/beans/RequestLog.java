/*
 * Stores one logged request in the log_db table: its request type, its JSON request text and a
 * long time. getContentValue leaves out id, and extractData reads it back from "_id", so id is set
 * only on objects loaded from the table. Deletes match on that _id, so a delete needs an object
 * whose id was loaded.
 */
package com.samsung.klmsagent.beans;

import android.content.ContentValues;

/**
 * POJO class used to store request logs
 */
public class RequestLog extends KLMSComponent {
	private String id;

	private String jsonRequest;

	private int requestType;

	private long time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJsonRequest() {
		return jsonRequest;
	}

	public void setJsonRequest(String jsonRequest) {
		this.jsonRequest = jsonRequest;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public ContentValues getContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("request_type", requestType);
		cv.put("request_object", jsonRequest);
		cv.put("TIME", time);
		return cv;
	}
	
	public RequestLog() {
		// Default constructor
	}

	public RequestLog(String jsonRequest, int requestType, long time) {
		this.jsonRequest = jsonRequest;
		this.requestType = requestType;
		this.time = time;
	}

	@Override
	public String getID() {
		return null;// no unique id for log records
	}

	@Override
	public String[] getColumns() {
		return new String[] { 
				"_id", 
				"request_type",
				"request_object", 
				"TIME",
				"_id" };
	}

	@Override
	public void extractData(String key, Object value) {
		if (value == null) {
			return;
		}

		if ("request_type".equalsIgnoreCase(key)) {
			this.setRequestType(Integer.valueOf(value + ""));
		} else if ("request_object".equalsIgnoreCase(key)) {
			this.setJsonRequest(value + "");
		} else if ("TIME".equalsIgnoreCase(key)) {
			// TIME is parsed through Long.valueOf, so a non-numeric value throws
			// NumberFormatException.
			this.setTime(Long.valueOf(value + ""));
		} else if ("_id".equalsIgnoreCase(key)) {
			// _id is kept as a string so it can go straight into getDeleteQueryArgs.
			this.setId(String.valueOf(value));
		}

	}

	@Override
	public String getTableName() {
		return "log_db";
	}

	@Override
	public String getDeleteQuery() {
		return "_id" + "=?";
	}

	@Override
	public String[] getDeleteQueryArgs() {
		return new String[] { id };
	}

	@Override
	public String toString() {
		return "RequestLog [id=" + id + ", jsonRequest=" + jsonRequest + ", requestType=" + requestType + ", time="
				+ time + "]";
	}
	
}
