/*
 * Holds the database file name, the schema version numbers, the table and column names, and the
 * SQL that creates and drops the three tables. DbHelper builds and upgrades the schema from these
 * strings, so a column renamed here has to match the ALTER statements there.
 */
package com.samsung.klmsagent.data;

/**
 * This class would contain the DB, Table names and column names for each table
 * along with create and delete query
 */

public class DataBaseConstant {

    public static final String DATABASE_NAME = "klms.db";
    // DATABASE version, increment this by one, whenever database changes
    public static final int DATABASE_VERSION_OLD = 1;
    public static final int DATABASE_VERSION_2 = 2;
    /**
     * This is the current schema version handed to SQLiteOpenHelper. DbHelper.onUpgrade compares
     * the stored version with DATABASE_VERSION_OLD and DATABASE_VERSION_2 to decide which columns
     * to add, so any new version needs a matching branch there.
     */
    public static final int DATABASE_VERSION = 3;
    /**
     * Private so the class is never instantiated and only serves as a holder of constants.
     */
    private DataBaseConstant() {

    }

    // Table names
    public static final String LOG_DB = "log_db";
    public static final String CONTAINER_DB = "containerinfo";
    public static final String DEVICE_DB = "deviceinfo";

    // COLUMN Names
    public static final String ID = "_id";
    /**
     * All three tables use this column: log_db declares it TIME NOT NULL, deviceinfo declares it
     * TEXT NOT NULL, and containerinfo leaves it as nullable TEXT.
     */
    public static final String COLUMN_TIME = "TIME";
    public static final String COLUMN_EXPIRY = "EXPIRY";
    public static final String REQUEST_TYPE = "request_type";
    public static final String REQUEST_OBJECT = "request_object";
    public static final String COLUMN_CONTAINER_ID = "CONTAINER_ID";
    public static final String COLUMN_CONTAINER_STATUS = "CONTAINER_STATUS";
    public static final String COLUMN_TRACKER_ID = "TRACKER_ID";
    public static final String COLUMN_PACKAGE_NAME = "PACKAGE_NAME";

    /**
     * These five device columns, plus PACKAGE_NAME, are also added by ALTER TABLE in
     * DbHelper.onUpgrade, so their types here must match the types used there.
     */
    public static final String COLUMN_LICENSE_STATUS = "LICENSE_STATUS";
    public static final String COLUMN_LICENSE_EXPIRY = "LICENSE_EXPIRY";
    public static final String COLUMN_NEXT_VALIDATION = "NEXT_VALIDATION";
    public static final String COLUMN_ALARM_TIME = "ALARM_TIME";
    public static final String COLUMN_ONPREM_INFO = "ONPREM_INFO";

    // Database creation SQL statement

    public static final String CREATE_LOG_DB = "CREATE TABLE " + LOG_DB
            + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + REQUEST_TYPE + " TEXT NOT NULL, " + REQUEST_OBJECT
            + " BLOB NOT NULL, " + COLUMN_TIME + " TIME NOT NULL );";

    /**
     * CONTAINER_ID is the only required value in this table, and CONTAINER_STATUS takes 11
     * whenever an insert leaves it out.
     */
    public static final String CREATE_CONTAINER_DATA_QUERY = " CREATE TABLE "
            + CONTAINER_DB + " ( " + " " + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TIME + " TEXT , "
            + COLUMN_EXPIRY + " TEXT , " + COLUMN_CONTAINER_ID
            + " TEXT NOT NULL, " + COLUMN_CONTAINER_STATUS
            + " INTEGER DEFAULT 11, " + COLUMN_TRACKER_ID + " TEXT, "
            + COLUMN_PACKAGE_NAME + " TEXT );";

    /**
     * A fresh install gets all nine device columns at once from this statement, while older files
     * reach the newer columns through DbHelper.onUpgrade.
     */
    public static final String CREATE_DEVICE_DATA_QUERY = " CREATE TABLE "
            + DEVICE_DB + " ( " + " " + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TIME
            + " TEXT NOT NULL, " + COLUMN_TRACKER_ID + " TEXT, "
            + COLUMN_PACKAGE_NAME + " TEXT, "
            + COLUMN_LICENSE_STATUS + " INTEGER, "
            + COLUMN_LICENSE_EXPIRY + " TEXT, "
            + COLUMN_NEXT_VALIDATION + " TEXT, "
            + COLUMN_ALARM_TIME + " TEXT, "
            + COLUMN_ONPREM_INFO + " INTEGER"
            + " );";

    /**
     * IF EXISTS keeps these drops from failing when the table was never created.
     */
    public static final String DELETE_LOG_DB = "DROP TABLE IF EXISTS "
            + LOG_DB;
    public static final String DELETE_DEVICE_DATA_QUERY = "DROP TABLE IF EXISTS "
            + DEVICE_DB;
    public static final String DELETE_CONTAINER_DATA_QUERY = "DROP TABLE IF EXISTS "
            + CONTAINER_DB;
}
