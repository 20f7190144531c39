/*
 * Opens the one klms.db connection for the process and keeps its schema current. SQLiteOpenHelper
 * calls onCreate to build the device, container and log tables when no database exists, and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. Upgrades add columns in place
 * with ALTER TABLE instead of dropping tables, so existing rows are kept. getInstance lazily
 * creates the shared helper that DataSource uses.
 */
package com.samsung.klmsagent.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.klmsagent.util.KLMSLogger;

public final class DbHelper extends SQLiteOpenHelper {

	/**
	 * The shared helper returned by getInstance, which stays null until the first call.
	 */
	public static DbHelper mDataSource = null;

	private DbHelper(final Context context) {
		// Passing DATABASE_VERSION makes the platform compare it with the version stored in the
		// file on first open and then choose onCreate or onUpgrade.
		super(context, DataBaseConstant.DATABASE_NAME, null, DataBaseConstant.DATABASE_VERSION);
	}

	@SuppressLint("NewApi")
    @Override
	public void onCreate(final SQLiteDatabase database) {

		KLMSLogger.i("Creating the all the tables.");
		// None of these CREATE statements use IF NOT EXISTS, so onCreate relies on being called
		// only for an empty database.
		database.execSQL(DataBaseConstant.CREATE_DEVICE_DATA_QUERY);
		database.execSQL(DataBaseConstant.CREATE_CONTAINER_DATA_QUERY);
		database.execSQL(DataBaseConstant.CREATE_LOG_DB);
	}

	@SuppressLint("NewApi")
    @Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		KLMSLogger.i("Upgrading database from version " + oldVersion + " to " + newVersion
				          + ", which will destroy all old data");

		// For example, a file at version 1 opened with version 3 takes the first inner branch and
		// gains six deviceinfo columns plus PACKAGE_NAME on containerinfo. A file at version 2
		// gains five deviceinfo columns, because deviceinfo PACKAGE_NAME already comes with the 1
		// to 2 step, plus the containerinfo column.
		if(newVersion == DataBaseConstant.DATABASE_VERSION){

			if(oldVersion == DataBaseConstant.DATABASE_VERSION_OLD){
				KLMSLogger.u("DbHelper(): onUpgrade(): V1 ==> V3");
				try {
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_STATUS
							+ " INTEGER");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_EXPIRY
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_NEXT_VALIDATION
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ALARM_TIME
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ONPREM_INFO
							+ " INTEGER");

					db.execSQL("ALTER TABLE " + DataBaseConstant.CONTAINER_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");
				} catch (Exception ee) {
					// The first ALTER that throws ends its try block, so any later columns in it
					// are not added. The error is only logged and the open goes on.
					KLMSLogger.e("column already exists. No need to alter.", ee);
				}
			} else if(oldVersion == DataBaseConstant.DATABASE_VERSION_2){
				KLMSLogger.u("DbHelper(): onUpgrade(): V2 ==> V3");
				try {
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_STATUS
							+ " INTEGER");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_EXPIRY
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_NEXT_VALIDATION
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ALARM_TIME
							+ " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ONPREM_INFO
							+ " INTEGER ");

					db.execSQL("ALTER TABLE " + DataBaseConstant.CONTAINER_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");
				} catch (Exception ee) {
					KLMSLogger.e("column already exists. No need to alter.", ee);
				}
			}
		} else if(newVersion == DataBaseConstant.DATABASE_VERSION_2){

			// Moving from version 1 to version 2 adds only the deviceinfo PACKAGE_NAME column.
			if(oldVersion == DataBaseConstant.DATABASE_VERSION_OLD){
				KLMSLogger.u("adding the new column for 4.4");
				try {
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");
				} catch (Exception ee) {
					KLMSLogger.e("column already exists. No need to alter.", ee);
				}
			}

		}

	}

	/**
	 * Closing the shared helper closes the connection for every DataSource that holds it, and the
	 * next getReadableDatabase or getWritableDatabase call reopens it.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Creates the helper on the first call only, using the application context so no shorter-lived
	 * Context is kept. Later calls ignore their argument and return the same instance.
	 */
	public static synchronized DbHelper getInstance(Context context) {

		if (mDataSource == null) {
			mDataSource = new DbHelper(context.getApplicationContext());
		} 

		return mDataSource;
	}
}
