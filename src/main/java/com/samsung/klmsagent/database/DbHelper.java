/*
 * Opens klms.db through one process-wide SQLiteOpenHelper, built once by getInstance.
 * SQLiteOpenHelper calls onCreate when the file is new, which creates all three tables. It calls
 * onUpgrade when the stored version is below DATABASE_VERSION. Upgrades append columns with ALTER
 * TABLE and never drop a table, so existing rows survive.
 */
package com.samsung.klmsagent.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.klmsagent.util.KLMSLogger;

public final class DbHelper extends SQLiteOpenHelper {

	/**
	 * static instance of this object.
	 */
	public static DbHelper mDataSource = null;

	/**
	 * Private constructor; use getInstance().
	 * 
	 * @param ctx
	 *            Application context of the application.
	 */
	private DbHelper(Context ctx) {
		// A null cursor factory selects the default. The version passed here is the newVersion
		// that onUpgrade later receives.
		super(ctx, DataBaseConstant.DATABASE_NAME, null,
				DataBaseConstant.DATABASE_VERSION);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final SQLiteDatabase db) {
		KLMSLogger.i("Creating the all the tables.");

		// Creating device data table.
		db.execSQL(DataBaseConstant.CREATE_DEVICE_DATA_QUERY);
		// Creating container data table.
		db.execSQL(DataBaseConstant.CREATE_CONTAINER_DATA_QUERY);
		// Creating log db table.
		db.execSQL(DataBaseConstant.CREATE_LOG_DB);

	}

	@Override
	@SuppressLint("NewApi")
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		KLMSLogger.i("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");


		// With the constructor passing DATABASE_VERSION, a move to 3 comes from version 1 or 2.
		// Any other stored version reaches neither inner branch and gets no schema change.
		if (newVersion == DataBaseConstant.DATABASE_VERSION) {

			if (oldVersion == DataBaseConstant.DATABASE_VERSION_OLD) {

				KLMSLogger.d("DbHelper(): onUpgrade(): V1 ==> V3");

				// All seven ALTERs share one try block. If one throws, for example because the
				// column already exists, the later statements are skipped and the error is only
				// logged. onUpgrade still returns normally, so the file is marked as version 3.
				// Example: if the first ALTER fails, the five remaining device columns and the
				// container PACKAGE_NAME column are not added.
				try {

					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");					
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_STATUS + " INTEGER");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_EXPIRY + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_NEXT_VALIDATION + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ALARM_TIME + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ONPREM_INFO + " INTEGER");

					// Both paths to version 3 give the container table the PACKAGE_NAME column
					// that CREATE_CONTAINER_DATA_QUERY defines for new installs.
					db.execSQL("ALTER TABLE " + DataBaseConstant.CONTAINER_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");


				} catch (Exception e) {

					KLMSLogger.e("column already exists. No need to alter.", e);

				}

			} else if (oldVersion == DataBaseConstant.DATABASE_VERSION_2) {

				KLMSLogger.d("DbHelper(): onUpgrade(): V2 ==> V3");

				try {

					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_STATUS + " INTEGER");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_LICENSE_EXPIRY + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_NEXT_VALIDATION + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ALARM_TIME + " TEXT");
					db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_ONPREM_INFO + " INTEGER ");

					db.execSQL("ALTER TABLE " + DataBaseConstant.CONTAINER_DB
							+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
							+ " TEXT");

				} catch (Exception e) {

					KLMSLogger.e("column already exists. No need to alter.", e);

				}
			}

		} else if (newVersion == DataBaseConstant.DATABASE_VERSION_2 && 
				oldVersion == DataBaseConstant.DATABASE_VERSION_OLD) {

			// The 1 to 2 step adds only the device PACKAGE_NAME column. The license, alarm and
			// on-prem columns come later, in the steps to version 3.
			KLMSLogger.d("adding the new column for 4.4");
			try {

				db.execSQL("ALTER TABLE " + DataBaseConstant.DEVICE_DB
						+ " ADD COLUMN " + DataBaseConstant.COLUMN_PACKAGE_NAME
						+ " TEXT");

			} catch (Exception e) {

				KLMSLogger.e("column already exists. No need to alter.", e);

			}
		}

	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Get the single instance of the DbHelper.
	 * 
	 * @param ctx
	 *            Application context
	 * @return DbHelper returns instance of this class.
	 */
	public static synchronized DbHelper getInstance(Context ctx) {
		// Only the first call builds the helper. The context passed to later calls is ignored.
		if (mDataSource == null) {
			// Holding the application context keeps this long-lived singleton from pinning a
			// short-lived caller's context.
			mDataSource = new DbHelper(ctx.getApplicationContext());
		}

		return mDataSource;
	}
}
