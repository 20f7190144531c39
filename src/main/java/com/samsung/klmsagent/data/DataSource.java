/*
 * Reads and writes KLMSComponent beans through the shared DbHelper. Each bean supplies its table
 * name, column list, ContentValues, id and delete clause. Rows that come back are turned into
 * fresh beans of the same kind by extractValue, which hands each column to the bean's extractData.
 * The lock is a static object, so every DataSource instance is serialized against the others, and
 * because the helper is a singleton they all share one connection. Fetch methods log query errors
 * and return whatever was read, while writes pass SQLite's own result codes back to the caller.
 */
package com.samsung.klmsagent.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.klmsagent.beans.ContainerData;
import com.samsung.klmsagent.beans.DeviceData;
import com.samsung.klmsagent.beans.KLMSComponent;
import com.samsung.klmsagent.beans.RequestLog;
import com.samsung.klmsagent.util.KLMSLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic CRUD over the tables named by each KLMSComponent. The save, close, getRowCount, getData,
 * update, delete and fetch methods all take mSynch.
 */
public final class DataSource {

    /**
     * Prefix for the log lines that report fetch counts.
     */
    private static final String TAG = "DataSource(): ";
    /**
     * Always holds the DbHelper singleton, so closing it here also closes it for every other
     * DataSource.
     */
    private SQLiteOpenHelper atsClientDbHelper;

    /**
     * Static so the lock covers all instances, matching the single shared connection.
     */
    private static final Object mSynch = new Object();

    public DataSource(Context context) {
        atsClientDbHelper = DbHelper.getInstance(context);
    }

    public void close() {
        synchronized (mSynch) {
            atsClientDbHelper.close();
        }
    }

    // This function is to save the data into the data base.
    public <T extends KLMSComponent> boolean saveData(final T value)
            throws Exception {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so true means
        // one row was written.
        synchronized (mSynch) {
            return atsClientDbHelper.getWritableDatabase().insert(
                    value.getTableName(), null, value.getContentValue()) != -1;
        }
    }

    /**
     * Inserts each item in turn and keeps going after a failure. For three items where the second
     * fails, the other two are still written and false is returned. The nested saveData may take
     * the lock again because Java monitors are reentrant.
     */
    public <T extends KLMSComponent> boolean saveData(final List<T> appDataBatch)
            throws Exception {
        boolean isSuccess = true;
        synchronized (mSynch) {
            for (T applicationData : appDataBatch) {
                if (!saveData(applicationData)) {
                    isSuccess = false;
                }
            }
            // Closes the database once the batch ends, and the next getWritableDatabase or
            // getReadableDatabase call reopens it through the helper.
            atsClientDbHelper.getWritableDatabase().close();
        }
        return isSuccess;
    }

    /**
     * whereClause must hold exactly one ? placeholder, which is bound to value.getID(). For
     * example, "_id = ?" updates the row with that id. Returns the number of rows changed, or 0
     * when none match.
     */
    public <T extends KLMSComponent> int updateData(String whereClause, final T value)
            throws Exception {
        int isSuccess = 0;

        synchronized (mSynch) {
            isSuccess = atsClientDbHelper.getWritableDatabase().update(
                    value.getTableName(), value.getContentValue(), whereClause,
                    new String[]{value.getID()});
        }

        return isSuccess;
    }

    public <T extends KLMSComponent> int updateData(
            final List<T> appDataBatch) throws Exception {
        return 0;
    }

    /**
     * The bean supplies both the WHERE text and its arguments, and the count of deleted rows is
     * logged and returned.
     */
    public <T extends KLMSComponent> int deleteData(final T value)
            throws Exception {
        int isSuccess = 0;

        synchronized (mSynch) {
            isSuccess = atsClientDbHelper.getWritableDatabase().delete(value.getTableName(),
                    value.getDeleteQuery(), value.getDeleteQueryArgs());
        }
        KLMSLogger.d(Integer.toString(isSuccess));
        return isSuccess;
    }

    /**
     * Each item takes the lock on its own, so other threads can run between deletions. The result
     * is the sum of the counts, for example 1 + 0 + 1 = 2 for three items where one matched
     * nothing.
     */
    public <T extends KLMSComponent> int deleteData(
            final List<T> appDataBatch) throws Exception {
        int isSuccess = 0;
        for (T applicationData : appDataBatch) {
            isSuccess += deleteData(applicationData);
        }
        return isSuccess;
    }

    // This function is used to fetch the data from the data base by passing the
    // query and the object which extends KLMSComponent.
    @SuppressWarnings("unchecked")
    public <T extends KLMSComponent> List<T> fetchData(final String query,
                                                       final T value) throws Exception {
        // Reads rows of value's table using value.getColumns() as the projection. The value object
        // is only a template whose class and id are used, and each row becomes a new object.
        final List<T> values = new ArrayList<T>();

        Cursor cursor = null;
        synchronized (mSynch) {
        try {
            // A null query returns every row; otherwise query must contain exactly one ?
            // placeholder, filled with value.getID().
            if (query == null) {

                cursor = atsClientDbHelper.getReadableDatabase().query(
                        value.getTableName(), value.getColumns(), null, null,
                        null, null, null);
            } else {
                cursor = atsClientDbHelper.getReadableDatabase().query(
                        value.getTableName(), value.getColumns(), query, new String[]{value.getID()},
                        null, null, null);
            }

            // Only DeviceData, ContainerData and RequestLog templates produce results. Any other
            // KLMSComponent still walks the cursor but adds nothing, giving an empty list.
            while (cursor.moveToNext()) {
                if (value instanceof DeviceData) {
                    DeviceData temp = new DeviceData();
                    // Position i lines up with getColumns()[i] because the same array was passed
                    // as the projection.
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                } else if (value instanceof ContainerData) {
                    ContainerData temp = new ContainerData();
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                } else if (value instanceof RequestLog) {
                    RequestLog temp = new RequestLog();
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                }
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown, so the caller gets the rows read before the
            // failure, possibly an empty list.
            KLMSLogger.e("fetchData(String query, T obj) : " + e);
        } finally {
            // Closing in finally releases the cursor whether reading finished or failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        }
        KLMSLogger.d(TAG + "Fetched Data from data base count : " + values.size());
        return values;
    }

    /**
     * Works like the two-argument form, except the caller supplies the bind values. The query may
     * hold any number of ? placeholders, one per selectionArgs entry, and with a null query
     * selectionArgs is ignored.
     */
    @SuppressWarnings("unchecked")
    public <T extends KLMSComponent> List<T> fetchData(String query, T obj,
                                                       String... selectionArgs) throws Exception {
        final List<T> values = new ArrayList<T>();

        Cursor cursor = null;
        synchronized (mSynch) {
        try {
            if (query == null) {
                cursor = atsClientDbHelper.getReadableDatabase().query(
                        obj.getTableName(), obj.getColumns(), null, null, null,
                        null, null);
            } else {
                cursor = atsClientDbHelper.getReadableDatabase().query(
                        obj.getTableName(), obj.getColumns(), query,
                        selectionArgs, null, null, null);
            }

            while (cursor.moveToNext()) {
                if (obj instanceof DeviceData) {
                    DeviceData temp = new DeviceData();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                } else if (obj instanceof ContainerData) {
                    ContainerData temp = new ContainerData();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                } else if (obj instanceof RequestLog) {
                    RequestLog temp = new RequestLog();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                }
            }
        } catch (Exception e) {
            KLMSLogger.e("fetchData(String query, T obj, String... selectionArgs) : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        }
        KLMSLogger.d(TAG + "Fetched Data from data base count : " + values.size());
        return values;
    }

    /**
     * Passes sort as the ORDER BY text without the keyword, for example "TIME DESC"; null leaves
     * the order to SQLite.
     */
    @SuppressWarnings("unchecked")
    public <T extends KLMSComponent> List<T> fetchData(String query, T obj,
                                                       String sort, String... selectionArgs) throws Exception {
        final List<T> values = new ArrayList<T>();

        Cursor cursor = null;
        synchronized (mSynch) {
        try {
            if (query == null) {
                cursor = atsClientDbHelper.getReadableDatabase().query(
                        obj.getTableName(), obj.getColumns(), null, null, null,
                        null, sort);
            } else {
                cursor = atsClientDbHelper.getReadableDatabase().query(
                        obj.getTableName(), obj.getColumns(), query,
                        selectionArgs, null, null, sort);
            }

            while (cursor.moveToNext()) {
                if (obj instanceof DeviceData) {
                    DeviceData temp = new DeviceData();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                } else if (obj instanceof ContainerData) {
                    ContainerData temp = new ContainerData();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }

                    values.add((T) temp);
                } else if (obj instanceof RequestLog) {
                    RequestLog temp = new RequestLog();
                    for (int i = 0; i < obj.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    values.add((T) temp);
                }
            }
        } catch (Exception e) {
            KLMSLogger.e("fetchData(String query, T obj, String sort, String... selectionArgs) : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        }
        KLMSLogger.d(TAG + "Fetched Data from data base count : " + values.size());
        return values;
    }

    /**
     * Counts by running SELECT * over the whole table and asking the cursor for its size, so the
     * cost grows with the table.
     */
    public <T extends KLMSComponent> int getRowCount(final T value) {
        synchronized (mSynch) {
            String countQuery = "SELECT  * FROM " + value.getTableName();
            Cursor cursor = atsClientDbHelper.getReadableDatabase().rawQuery(countQuery, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    /**
     * Deletes directly by table name without a bean, and a null whereClause removes every row.
     * Returns whatever SQLiteDatabase.delete reports.
     */
    public int deleteTables(final String tableName, String whereClause, String[] whereArgs) {
        synchronized (mSynch) {
            return atsClientDbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends KLMSComponent> T getData(final T value, String columnName) {
        // columnName is placed into the SQL text and value.getID() is bound to the ?, so
        // columnName must be a real column of the table. When several rows match, each is parsed
        // and the last one wins; when none match, null is returned.
        T returnValue = null;
        synchronized (mSynch) {

            // SELECT * returns columns in table order rather than getColumns() order, and the loop
            // below reads getColumns().length positions from it.
            String countQuery = "SELECT *" +
                    " FROM " + value.getTableName() +
                    " WHERE " + columnName + " = ?";
            KLMSLogger.d(countQuery);
            Cursor cursor = atsClientDbHelper.getReadableDatabase().rawQuery(countQuery,
                    new String[]{String.valueOf(value.getID())}
            );

            while (cursor.moveToNext()) {
                if (value instanceof DeviceData) {
                    DeviceData temp = new DeviceData();
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    returnValue = (T) temp;
                } else if (value instanceof ContainerData) {
                    ContainerData temp = new ContainerData();
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    returnValue = (T) temp;
                } else if (value instanceof RequestLog) {
                    RequestLog temp = new RequestLog();
                    for (int i = 0; i < value.getColumns().length; i++) {
                        extractValue(cursor, temp, i);
                    }
                    returnValue = (T) temp;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * Passes one cell of the current row to the bean's extractData. It chooses the getter by the
     * storage type of that cell, which in SQLite can differ from row to row within one column.
     */
    @SuppressLint("NewApi")
    <T extends KLMSComponent> void extractValue(final Cursor cursor, T value, final int position) {

        switch (cursor.getType(position)) {
            // NULL cells are still reported, with a null value, so the bean sees every column
            // name.
            case Cursor.FIELD_TYPE_NULL:
                value.extractData(cursor.getColumnName(position), null);
                String retValue = "DataSource FIELD_TYPE_NULL "
                        + cursor.getColumnName(position) + "----";
                break;
            case Cursor.FIELD_TYPE_STRING:
                value.extractData(cursor.getColumnName(position),
                        cursor.getString(position));
                retValue = "DataSource FIELD_TYPE_STRING "
                        + cursor.getColumnName(position) + "----"
                        + cursor.getString(position);
                break;
            // Integers are read with getInt, so the bean receives a 32-bit int.
            case Cursor.FIELD_TYPE_INTEGER:
                value.extractData(cursor.getColumnName(position),
                        cursor.getInt(position));
                retValue = "DataSource FIELD_TYPE_INTEGER "
                        + cursor.getColumnName(position) + "----"
                        + cursor.getInt(position);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value.extractData(cursor.getColumnName(position),
                        cursor.getFloat(position));
                retValue = "DataSource FIELD_TYPE_FLOAT "
                        + cursor.getColumnName(position) + "----"
                        + cursor.getFloat(position);
                break;
            // Blob cells are only logged, so the bean never receives their bytes.
            case Cursor.FIELD_TYPE_BLOB:
                KLMSLogger.v("DataSource(): Cursor.FIELD_TYPE_BLOB : Do not use this.");
                break;
            default:
                KLMSLogger.e("Unknown data type can't handle.!!!!");
        }
    }
}
