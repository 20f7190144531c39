package com.samsung.klmsagent.beans;

import android.content.ContentValues;

/**
 * POJO base class for other bean files <br>
 * This provides abstract methods which should be implemented in every POJO file
 */
public abstract class KLMSComponent {
	
	
	/**
	 * The method should return ContentValues object which will be used for
	 * database insertion
	 * 
	 * @return ContentValues reference
	 */
	public abstract ContentValues getContentValue();

	/**
	 * The method shoud return the unique identifier used to uniquely identify
	 * the current object
	 * 
	 * @return unique identifier
	 */
	public abstract String getID();

	/**
	 * This method should return the table name associated with the current
	 * object
	 * 
	 * @return table name
	 */
	public abstract String getTableName();

	/**
	 * This method should return the list of columns used while performing data
	 * extraction
	 * 
	 * @return columns array
	 */
	public abstract String[] getColumns();
	
	
	/**
	 * This method should be implemented for particular POJO file which should extract the data
	 * from DB and create objects 
	 * 
	 * @param key - column name
	 * @param value - column value
	 */
	public abstract void extractData(String key, Object value);	
	
	/**
	 * This method returns Where Select query to select from the database table
	 * 
	 * @return WHERE SELECT QUERY - Method to be overriden
	 */
	public abstract String getDeleteQuery();
	
	/**
	 * This will contain the values which are passed to WHERE SELECT QUERY
	 * 
	 * @return ARRAY VALUES
	 */
	public abstract String[] getDeleteQueryArgs();
}
