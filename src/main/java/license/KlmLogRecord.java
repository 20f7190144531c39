/*
 * A row for the klmlog table with one text payload; _id and LOG_TIMESTAMP take the table's column
 * defaults.
 */
package license;

import android.content.ContentValues;

public final class KlmLogRecord extends TableRecord {
    public String klmLogData = null;

    @Override
    public final ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("KLM_LOG_DATA", this.klmLogData);

        return cv;
    }

    @Override
    public final String getTableName() {
        return "klmlog";
    }
}
