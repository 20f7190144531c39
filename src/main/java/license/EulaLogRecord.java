/*
 * A row for the eulalog table carrying an action and a package name; the table's _id and
 * LOG_TIMESTAMP are left to their column defaults.
 */
package license;

import android.content.ContentValues;

public final class EulaLogRecord extends TableRecord {
    public String eulaAction = null;
    public String eulaPkg = null;

    @Override
    public final ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("EULA_ACTION", eulaAction);
        cv.put("EULA_PKG", eulaPkg);

        return cv;
    }

    @Override
    public final String getTableName() {
        return "eulalog";
    }
}
