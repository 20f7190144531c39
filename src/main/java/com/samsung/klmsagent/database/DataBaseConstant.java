/*
 * Defines the SQLite schema as string constants: the database file name, the schema versions, the
 * column names, and the CREATE and DROP statements for the device, container and request log
 * tables. The CREATE strings use column constants declared further down, through qualified names.
 * Because every piece is a compile-time constant, Java folds the whole concatenation at compile
 * time, so the forward references never read null.
 */
package com.samsung.klmsagent.database;

public class DataBaseConstant {

	/**
	 * Private constructor to avoid instantiation of this class.
	 */
	private DataBaseConstant() {

	}

	public static final String DATABASE_NAME = "klms.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes
	 * DbHelper.onUpgrade run, and that code only migrates from 1 or 2 to 3.
	 */
	public final static int DATABASE_VERSION = 3;
	public final static int DATABASE_VERSION_OLD = 1;
	public final static int DATABASE_VERSION_2 = 2;
	

	// common fields
	public static final String ID = "_id";
	public static final String COLUMN_TIME = "TIME";

	// Device data related strings
	public static final String DEVICE_DB = "deviceinfo";
	/**
	 * A fresh install gets all nine device columns here. A version 1 file holds only _id, TIME and
	 * TRACKER_ID until onUpgrade appends the rest in this same order.
	 */
	public static final String CREATE_DEVICE_DATA_QUERY = " CREATE TABLE "
			+ DEVICE_DB
			+ " (  "
			+ ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TIME
			+ " TEXT NOT NULL, "
			+ DataBaseConstant.COLUMN_TRACKER_ID
			+ " TEXT, "
			+ DataBaseConstant.COLUMN_PACKAGE_NAME
			+ " TEXT, "
			+ DataBaseConstant.COLUMN_LICENSE_STATUS
			+ " INTEGER, "
			+ DataBaseConstant.COLUMN_LICENSE_EXPIRY
			+ " TEXT, "
			+ DataBaseConstant.COLUMN_NEXT_VALIDATION
			+ " TEXT, "
			+ DataBaseConstant.COLUMN_ALARM_TIME
			+ " TEXT, "
			+ DataBaseConstant.COLUMN_ONPREM_INFO
			+ " INTEGER "
			+ ");";

	/**
	 * IF EXISTS lets the drop run without error when the table was never created.
	 */
	public static final String DELETE_DEVICE_DATA_QUERY = "DROP TABLE IF EXISTS "
			+ DEVICE_DB;

	public static final String COLUMN_TRACKER_ID = "TRACKER_ID";
	public static final String COLUMN_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String COLUMN_LICENSE_STATUS = "LICENSE_STATUS";
	public static final String COLUMN_LICENSE_EXPIRY = "LICENSE_EXPIRY";
	public static final String COLUMN_NEXT_VALIDATION = "NEXT_VALIDATION";
	public static final String COLUMN_ALARM_TIME = "ALARM_TIME";
	public static final String COLUMN_ONPREM_INFO = "ONPREM_INFO";

	// klms container data db related queries
	public static final String CONTAINER_DB = "containerinfo";
	/**
	 * CONTAINER_ID is the only required value besides the generated _id. An insert that omits
	 * CONTAINER_STATUS stores 11.
	 */
	public static final String CREATE_CONTAINER_DATA_QUERY = " CREATE TABLE "
			+ CONTAINER_DB + " (  " + ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TIME
			+ " TEXT , " + DataBaseConstant.COLUMN_EXPIRY + " TEXT , "
			+ DataBaseConstant.COLUMN_CONTAINER_ID + " TEXT NOT NULL, "
			+ DataBaseConstant.COLUMN_CONTAINER_STATUS
			+ " INTEGER DEFAULT 11, " + COLUMN_TRACKER_ID
			+ " TEXT, " + COLUMN_PACKAGE_NAME + " TEXT );";

	public static final String DELETE_CONTAINER_DATA_QUERY = "DROP TABLE IF EXISTS "
			+ CONTAINER_DB;

	public static final String COLUMN_EXPIRY = "EXPIRY";
	public static final String COLUMN_CONTAINER_ID = "CONTAINER_ID";
	public static final String COLUMN_CONTAINER_STATUS = "CONTAINER_STATUS";

	// klms log db related queries
	public static final String LOG_DB = "log_db";
	public static final String REQUEST_TYPE = "request_type";
	public static final String REQUEST_OBJECT = "request_object";

	/**
	 * SQLite accepts the declared type TIME for the time column and gives it NUMERIC affinity,
	 * unlike the TEXT time columns of the other two tables.
	 */
	public static final String CREATE_LOG_DB = "CREATE TABLE "
			+ LOG_DB
			+ " ( "
			+ ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ REQUEST_TYPE
			+ " TEXT NOT NULL, "
			+ REQUEST_OBJECT
			+ " BLOB NOT NULL, "
			+ COLUMN_TIME + " TIME NOT NULL );";

	public static final String DELETE_LOG_DB = "DROP TABLE IF EXISTS "
			+ LOG_DB;


}
