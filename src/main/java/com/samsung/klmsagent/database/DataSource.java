package com.samsung.klmsagent.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.util.KLMSLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This is Data source class for SQLite database. In this class various utility
 * methods are provided to have CRUD operations on the SQLite database.
 */

public final class DataSource {

	private static final String TAG = "DataSource(): ";
	/**
	 * Static, so every DataSource instance shares one lock. Only close, saveData, getRowCount and
	 * getData take it.
	 */
	private static final Object mSynch = new Object();
	private SQLiteOpenHelper atsClientDbHelper;

	/**
	 * All instances share the DbHelper singleton, so close() on one closes the connection for all.
	 * The next getReadableDatabase or getWritableDatabase call reopens it.
	 */
	public DataSource(Context context) {
		atsClientDbHelper = DbHelper.getInstance(context);
	}

	/**
	 * This method is used to close the database connection.
	 */
	public void close() {
		synchronized (mSynch) {
			atsClientDbHelper.close();
		}
	}

	/**
	 * This method is used to put a single data in table listed by query.
	 */
	public <T extends KLMSComponent> boolean saveData(T data) throws Exception {
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so false means no row
		// was written.
		synchronized (mSynch) {

			return (atsClientDbHelper.getWritableDatabase().insert(
					data.getTableName(), null, data.getContentValue()) != -1);
		}

	}

	/**
	 * This method is used to put the entire list of data in table listed by
	 * query.
	 */
	public <T extends KLMSComponent> boolean saveData(List<T> appDataBatch)
			throws Exception {
		boolean result = true;
		synchronized (mSynch) {

			for (T t : appDataBatch) {

				if (!saveData(t)) {
					result = false;
				}
			}

		}

		return result;
	}

	/**
	 * This method is used to update table.
	 */
	public <T extends KLMSComponent> int updateData(String query, T data)
			throws Exception {
		// query is the where clause and must contain exactly one ? placeholder, which is bound to
		// data.getID(). The result is the number of rows changed.
		return atsClientDbHelper.getWritableDatabase().update(
				data.getTableName(), data.getContentValue(), query,
				new String[] { data.getID() });
	}

	/**
	 * Batch update is not implemented; always returns 0.
	 */
	public <T extends KLMSComponent> int updateData(List<T> appDataBatch)
			throws Exception {
		return 0;
	}

	/**
	 * This method is used to delete table.
	 */
	public <T extends KLMSComponent> int deleteData(T data) throws Exception {

		// Clause and arguments come from the component itself. A null clause deletes every row of
		// that table.
		int value = atsClientDbHelper.getWritableDatabase().delete(
				data.getTableName(), data.getDeleteQuery(),
				data.getDeleteQueryArgs());

		KLMSLogger.d(Integer.toString(value));

		return value;
	}

	/**
	 * This method is used to delete list from table.
	 */
	public <T extends KLMSComponent> int deleteData(List<T> appDataBatch)
			throws Exception {

		int count = 0;
		for (T t : appDataBatch) {

			count += deleteData(t);

		}

		return count;
	}

	/**
	 * This method is used to get data from the data base. This method is very
	 * specific method for data that is fetched based on the query. If query is
	 * null then all the list of data present in given table is fetched.
	 */

	@SuppressWarnings("unchecked")
	public <T extends KLMSComponent> List<T> fetchData(String query, T obj)
			throws Exception {

		// Errors during the query or the row mapping are logged and swallowed, so the caller gets
		// the rows read so far, possibly an empty list, but never null. A non-null query must hold
		// exactly one ? bound to obj.getID(). Only DeviceData, ContainerData and RequestLog rows
		// are mapped; other types produce an empty list.
		Cursor cu = null;

		List<T> objList = new ArrayList<T>();
		try {

			if (query == null) {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), null, null, null,
						null, null);
			} else {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), query,
						new String[] { obj.getID() }, null, null, null);
			}

			while (cu.moveToNext()) {
				// You should take care by yourself instead using generic
				// method.
				if (obj instanceof DeviceData) {

					DeviceData deviceData = new DeviceData();

					// The projection is obj.getColumns(), so cursor index i is the i-th requested
					// column.
					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, deviceData, i);
					}

					objList.add((T) deviceData);

				} else if (obj instanceof ContainerData) {

					ContainerData containerData = new ContainerData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, containerData, i);
					}

					objList.add((T) containerData);

				} else if (obj instanceof RequestLog) {

					RequestLog requestLog = new RequestLog();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, requestLog, i);
					}

					objList.add((T) requestLog);

				}

			}
		} catch (Exception e) {
			KLMSLogger.e("fetchData(String query, T obj) : " + e);
		} finally {
			if (cu != null) {
				cu.close();
			}
		}

		KLMSLogger.d(TAG + "Fetched Data from data base count : "
				+ objList.size());

		return objList;
	}

	/**
	 * This method is used to get data from the data base. This method is very
	 * specific method for data that is fetched based on the query. If query is
	 * null then all the list of data present in given table is fetched. This
	 * method accepts extra parameters passed
	 */
	@SuppressWarnings("unchecked")
	public <T extends KLMSComponent> List<T> fetchData(String query, T obj,
			String... selectionArgs) throws Exception {
		// In this overload the caller supplies the selection arguments, so query may hold any
		// number of placeholders.
		Cursor cu = null;

		List<T> objList = new ArrayList<T>();

		try {

			if (query == null) {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), null, null, null,
						null, null);
			} else {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), query,
						selectionArgs, null, null, null);
			}

			while (cu.moveToNext()) {
				// You should take care by yourself instead using generic
				// method.
				if (obj instanceof DeviceData) {

					DeviceData deviceData = new DeviceData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, deviceData, i);
					}

					objList.add((T) deviceData);

				} else if (obj instanceof ContainerData) {

					ContainerData containerData = new ContainerData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, containerData, i);
					}

					objList.add((T) containerData);

				} else if (obj instanceof RequestLog) {

					RequestLog requestLog = new RequestLog();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, requestLog, i);
					}

					objList.add((T) requestLog);

				}

			}
		} catch (Exception e) {
			KLMSLogger.e("fetchData(String query, T obj, String... selectionArgs) : "
					+ e);
		} finally {
			if (cu != null) {
				cu.close();
			}
		}

		KLMSLogger.d(TAG + "Fetched Data from data base count : "
				+ objList.size());
		return objList;
	}

	/**
	 * This method is used to get data from the data base. This method is very
	 * specific method for data that is fetched based on the query. If query is
	 * null then all the list of data present in given table is fetched. This
	 * method accepts extra parameters passed
	 */
	@SuppressWarnings("unchecked")
	public <T extends KLMSComponent> List<T> fetchData(String query, T obj,
			String sort, String... selectionArgs) throws Exception {
		// sort is the ORDER BY text without the keyword. Null leaves the order to SQLite; a bare
		// direction orders by _id.
		if ("ASC".equals(sort) || "DESC".equals(sort)) sort = DataBaseConstant.ID + " " + sort;
		Cursor cu = null;

		List<T> objList = new ArrayList<T>();
		try {

			if (query == null) {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), null, null, null,
						null, sort);
			} else {
				cu = atsClientDbHelper.getReadableDatabase().query(
						obj.getTableName(), obj.getColumns(), query,
						selectionArgs, null, null, sort);
			}

			while (cu.moveToNext()) {
				// You should take care by yourself instead using generic
				// method.
				if (obj instanceof DeviceData) {

					DeviceData deviceData = new DeviceData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, deviceData, i);
					}

					objList.add((T) deviceData);

				} else if (obj instanceof ContainerData) {

					ContainerData containerData = new ContainerData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, containerData, i);
					}

					objList.add((T) containerData);

				} else if (obj instanceof RequestLog) {

					RequestLog requestLog = new RequestLog();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, requestLog, i);
					}

					objList.add((T) requestLog);

				}

			}
		} catch (Exception e) {
			KLMSLogger.e("fetchData(String query, T obj, String sort, String... selectionArgs) : "
					+ e);
		} finally {
			if (cu != null) {
				cu.close();
			}
		}

		KLMSLogger.d(TAG + "Fetched Data from data base count : "
				+ objList.size());
		return objList;
	}

	/**
	 * This method is used to get total no of rows in the table
	 * 
	 * @return Number of currently available no of rows.
	 */
	public <T extends KLMSComponent> int getRowCount(T obj) {
		synchronized (mSynch) {
			// Counts by loading every row into a cursor, so the cost grows with the table size.
			String countQuery = "SELECT  * FROM " + obj.getTableName();
			Cursor cursor = atsClientDbHelper.getReadableDatabase().rawQuery(
					countQuery, null);
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
	}

	/**
	 * This is the method to delete the table for which it is passed as
	 * parameter.
	 */
	public int deleteTables(String table, String whereClause, String[] whereArgs) {
		// Removes rows, not the table. A null whereClause removes all rows.
		return atsClientDbHelper.getWritableDatabase().delete(table,
				whereClause, whereArgs);
	}

	/**
	 * This is utility method to return the object of specified type that is
	 * fetched from the database.
	 * 
	 * @param obj
	 *            This will be either of ContainerData or DeviceData or
	 *            RequestLog.
	 * @param column
	 *            Column name that is used to query into database data.
	 * @return Returns of specified type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends KLMSComponent> T getData(T obj, String column) {

		synchronized (mSynch) {

			T t = null;

			// column is pasted into the SQL text as is and must name a column of the table. The
			// value bound to it is obj.getID().
			String countQuery = "SELECT * FROM " + obj.getTableName()
					+ " WHERE " + column + " = ?";
			
			KLMSLogger.d(countQuery);
			
			Cursor cu = atsClientDbHelper.getReadableDatabase().rawQuery(
					countQuery, new String[] { String.valueOf(obj.getID()) });

			// Each matching row replaces t, so the last row wins. With no match, null is returned.
			while (cu.moveToNext()) {
				// You should take care by yourself instead using generic
				// method.
				if (obj instanceof DeviceData) {

					DeviceData deviceData = new DeviceData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, deviceData, i);
					}

					t = (T) deviceData;

				} else if (obj instanceof ContainerData) {

					ContainerData containerData = new ContainerData();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, containerData, i);
					}

					t = (T) containerData;

				} else if (obj instanceof RequestLog) {

					RequestLog requestLog = new RequestLog();

					for (int i = 0; i < obj.getColumns().length; i++) {
						extractValue(cu, requestLog, i);
					}

					t = (T) requestLog;
				}

			}

			if (null != cu) {
				cu.close();
			}

			return t;
		}

	}

	/**
	 * Utility method to handle getting the values of the cursor.
	 */
	@SuppressWarnings("deprecation")
	<T extends KLMSComponent> void extractValue(Cursor cu, T obj, int i) {
		// extractData receives the column name, so each component maps its fields by name. INTEGER
		// is read with getInt, so values outside the 32-bit range do not come through intact.
		// FLOAT is read with getFloat, which narrows doubles. BLOB values are never passed on.
		switch (cu.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			obj.extractData(cu.getColumnName(i), null);
			break;

		case Cursor.FIELD_TYPE_INTEGER:
			obj.extractData(cu.getColumnName(i), cu.getInt(i));
			break;

		case Cursor.FIELD_TYPE_FLOAT:
			obj.extractData(cu.getColumnName(i), cu.getFloat(i));
			break;

		case Cursor.FIELD_TYPE_STRING:
			obj.extractData(cu.getColumnName(i), cu.getString(i));
			break;

		case Cursor.FIELD_TYPE_BLOB:
			// Do not use this.
			KLMSLogger
					.v("DataSource(): Cursor.FIELD_TYPE_BLOB : Do not use this.");
			break;

		default:
			KLMSLogger.e("Unknown data type can't handle.!!!!");
			break;
		}
	}

}
