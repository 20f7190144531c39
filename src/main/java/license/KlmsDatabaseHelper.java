/*
 * Creates and migrates the SQLite file klms.db at schema version 8, with the tables deviceinfo,
 * klmlog and eulalog. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is lower, so both paths have to arrive at the same schema. Upgrade steps are keyed on
 * the old version, and each group is wrapped so that a failure is logged instead of aborting the
 * migration.
 */
package license;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class KlmsDatabaseHelper extends SQLiteOpenHelper {
    public static KlmsDatabaseHelper instance = null;

    public KlmsDatabaseHelper(Context context) {
        // Raising this number is what triggers onUpgrade on existing installs, so any schema
        // change needs a matching step there.
        super(context, "klms.db", null, 8);
    }

    @Override
    public final synchronized void close() {
        super.close();

    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Log.i("ENTM:DbHelper", "Creating all the tables.");
        // Unlike the two log tables, deviceinfo is created without IF NOT EXISTS. Its columns have
        // to cover every key that DeviceInfoRecord.toContentValues writes.
        db.execSQL(" CREATE TABLE deviceinfo (  _id INTEGER PRIMARY KEY AUTOINCREMENT, TIME TEXT NOT NULL, TRACKER_ID TEXT, PACKAGE_NAME TEXT, LICENSE_STATUS INTEGER, LICENSE_EXPIRY TEXT, NEXT_VALIDATION TEXT, ALARM_TIME TEXT, ONPREM_INFO INTEGER, REQUESTER_PACKAGE_NAME TEXT, LICENSE_KEY TEXT, SKU TEXT, PRODUCT_TYPE TEXT);");

        db.execSQL(" CREATE TABLE IF NOT EXISTS klmlog (  _id INTEGER PRIMARY KEY AUTOINCREMENT,KLM_LOG_DATA TEXT,LOG_TIMESTAMP TEXT DEFAULT CURRENT_TIMESTAMP);");
        db.execSQL(" CREATE TABLE IF NOT EXISTS eulalog (  _id INTEGER PRIMARY KEY AUTOINCREMENT,EULA_ACTION TEXT,EULA_PKG TEXT,LOG_TIMESTAMP TEXT DEFAULT CURRENT_TIMESTAMP);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("ENTM:DbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The per-version column additions run only when the target is above 2, and they handle
        // old versions 1 to 4. Within each batch, the first statement that fails, such as an ALTER
        // on a column already present, skips the rest of that batch.
        if (newVersion > 2) {
            if (oldVersion == 1) {
                Log.d("ENTM:DbHelper", "DbHelper(): onUpgrade(): V1 ==> V" + newVersion);
                try {
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN PACKAGE_NAME TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN LICENSE_STATUS INTEGER");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN LICENSE_EXPIRY TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN NEXT_VALIDATION TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN ALARM_TIME TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN ONPREM_INFO INTEGER");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN REQUESTER_PACKAGE_NAME TEXT");
                    db.execSQL("ALTER TABLE containerinfo ADD COLUMN PACKAGE_NAME TEXT");
                } catch (Exception e) {
                    Log.e("ENTM:DbHelper", "column already exists. No need to alter.", e);
                }
            } else if (oldVersion == 2) {
                Log.d("ENTM:DbHelper", "DbHelper(): onUpgrade(): V2 ==> V" + newVersion);
                try {
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN LICENSE_STATUS INTEGER");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN LICENSE_EXPIRY TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN NEXT_VALIDATION TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN ALARM_TIME TEXT");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN ONPREM_INFO INTEGER ");
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN REQUESTER_PACKAGE_NAME TEXT");
                    db.execSQL("ALTER TABLE containerinfo ADD COLUMN PACKAGE_NAME TEXT");
                } catch (Exception e) {
                    Log.e("ENTM:DbHelper", "column already exists. No need to alter.", e);
                }
            } else if (oldVersion == 3 || oldVersion == 4) {
                Log.d("ENTM:DbHelper", "DbHelper(): onUpgrade(): V3 or V4 ==> V" + newVersion);
                try {
                    db.execSQL("ALTER TABLE deviceinfo ADD COLUMN REQUESTER_PACKAGE_NAME TEXT");
                } catch (Exception e) {
                    Log.e("ENTM:DbHelper", "column already exists. No need to alter.", e);
                }
            }
        }
        // Makes sure klmlog exists on every upgrade path before the version-7 step renames it.
        try {
            db.execSQL(" CREATE TABLE IF NOT EXISTS klmlog (  _id INTEGER PRIMARY KEY AUTOINCREMENT,KLM_LOG_DATA TEXT,LOG_TIMESTAMP TEXT DEFAULT CURRENT_TIMESTAMP);");
        } catch (Exception e) {
            Log.e("ENTM:DbHelper", "table already exists.", e);
        }
        // These checks are cumulative: an upgrade from version 5 runs the <6, <7 and <8 steps,
        // while one from version 7 runs only the <8 step.
        if (oldVersion < 6) {
            try {
                db.execSQL("DROP TABLE IF EXISTS log_db");
            } catch (Exception e) {
                Log.e("ENTM:DbHelper", "table already dropped", e);
            }
        }
        if (oldVersion < 7) {
            try {
                // These ALTERs run outside the transaction, and if one of them throws, the klmlog
                // rebuild below is skipped as well.
                db.execSQL("ALTER TABLE deviceinfo ADD COLUMN LICENSE_KEY TEXT");
                db.execSQL("ALTER TABLE deviceinfo ADD COLUMN SKU TEXT");
                db.execSQL("ALTER TABLE deviceinfo ADD COLUMN PRODUCT_TYPE TEXT");
                // rebuild klmlog so that it gets the LOG_TIMESTAMP column
                db.beginTransaction();
                // The rename, create, copy and drop commit together or not at all. Copied rows
                // keep their _id and data and get '' as LOG_TIMESTAMP.
                try {
                    db.execSQL("ALTER TABLE klmlog RENAME TO tmp_klmlog");
                    db.execSQL(" CREATE TABLE IF NOT EXISTS klmlog (  _id INTEGER PRIMARY KEY AUTOINCREMENT,KLM_LOG_DATA TEXT,LOG_TIMESTAMP TEXT DEFAULT CURRENT_TIMESTAMP);");
                    db.execSQL("INSERT INTO klmlog SELECT _id,KLM_LOG_DATA, '' FROM tmp_klmlog");
                    db.execSQL("DROP TABLE tmp_klmlog");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                Log.e("ENTM:DbHelper", "column already exists. No need to alter.", e);
            }
        }
        if (oldVersion < 8) {
            try {
                db.execSQL(" CREATE TABLE IF NOT EXISTS eulalog (  _id INTEGER PRIMARY KEY AUTOINCREMENT,EULA_ACTION TEXT,EULA_PKG TEXT,LOG_TIMESTAMP TEXT DEFAULT CURRENT_TIMESTAMP);");
                // containerinfo is dropped only after the eulalog statement succeeds, since a
                // failure there jumps straight to the catch.
                db.execSQL("DROP TABLE IF EXISTS containerinfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
