package com.samsung.klmsagent.bean;

import android.content.ContentValues;

/**
 *
 * <p>Title:KLMSComponent</p>
 *
 */
public abstract class KLMSComponent {

    /**
    *
    * @return specific bean's table name as String.
    *
    */
    public abstract String getTableName();

    /**
     *
     * @return bean's id as String.
     */
    public abstract String getID();

    /**
     *
     * @return String[] of all columns.
     */
    public abstract String[] getColumns();

    /**
     *
     * @param columnName column specific extract the data.
     * @param columnObject values related to specific column.
     */
    public abstract void extractData(String columnName, Object columnObject);

    /**
    *
    * @return ContentValues
    */
    public abstract ContentValues getContentValue();

    /**
     * Query to delete entries from the database as String
     */
    public abstract String getDeleteQuery();

    /**
     * Parameters for specified delete query as String[]
     */
    public abstract String[] getDeleteQueryArgs();

}
