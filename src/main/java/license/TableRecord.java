/*
 * Contract for storable rows: each subclass names its table and supplies the column values to
 * write.
 */
package license;

import android.content.ContentValues;

public abstract class TableRecord {
    public abstract ContentValues toContentValues();

    public abstract String getTableName();
}
