/*
 * Holds one row of the deviceinfo table. toContentValues turns the fields into column values for
 * writing. setField fills them back in one column at a time from values read out, accepting the
 * names that getColumnNames lists.
 */
package license;

import android.content.ContentValues;

import java.io.Serializable;

import app.license.KlmUtils;

public final class DeviceInfoRecord extends TableRecord implements Serializable {
    /**
     * Filled only by setField("_id"). getRowIdString renders it as text and gives "0" before it is
     * set.
     */
    public int rowId;
    public String time = null;
    public String trackerId = null;

    public String packageName = null;
    public String licenseExpiry = null;
    public int licenseStatus = 0;
    public String nextValidation = null;
    public String alarmTime = null;
    public int onpremInfo = 0;
    public String requesterPackageName = null;
    public String licenseKey = null;
    public String sku = null;
    public String productType = null;

    @Override
    public final ContentValues toContentValues() {
        // The _id column is left out, so an insert receives a fresh autoincrement id rather than
        // rowId.
        ContentValues cv = new ContentValues();


        cv.put("TRACKER_ID", this.trackerId);
        cv.put("TIME", this.time);
        cv.put("PACKAGE_NAME", this.packageName);
        cv.put("LICENSE_EXPIRY", this.licenseExpiry);
        cv.put("LICENSE_STATUS", Integer.valueOf(this.licenseStatus));
        cv.put("NEXT_VALIDATION", this.nextValidation);
        cv.put("ALARM_TIME", this.alarmTime);
        cv.put("ONPREM_INFO", Integer.valueOf(this.onpremInfo));
        cv.put("REQUESTER_PACKAGE_NAME", this.requesterPackageName);
        cv.put("LICENSE_KEY", this.licenseKey);
        cv.put("SKU", this.sku);
        cv.put("PRODUCT_TYPE", this.productType);
        return cv;
    }

    @Override
    public final String getTableName() {
        return "deviceinfo";
    }

    /**
     * Matches the column name case-insensitively and ignores unknown names and null values, so a
     * null leaves the field unchanged. Integer columns are parsed from the value's string form and
     * throw NumberFormatException on non-numeric input, such as "abc" for LICENSE_STATUS.
     */
    public final void setField(String fieldName, Object value) {
        if (value != null) {
            if ("TIME".equalsIgnoreCase(fieldName)) {
                this.time = "" + value;
            } else if ("TRACKER_ID".equalsIgnoreCase(fieldName)) {
                this.trackerId = String.valueOf(value);
            } else if ("PACKAGE_NAME".equalsIgnoreCase(fieldName)) {
                this.packageName = String.valueOf(value);
            } else if ("_id".equalsIgnoreCase(fieldName)) {
                this.rowId = Integer.valueOf("" + value);
            } else if ("LICENSE_STATUS".equalsIgnoreCase(fieldName)) {
                this.licenseStatus = Integer.valueOf("" + value);
            } else if ("LICENSE_EXPIRY".equalsIgnoreCase(fieldName)) {
                this.licenseExpiry = String.valueOf(value);
            } else if ("NEXT_VALIDATION".equalsIgnoreCase(fieldName)) {
                this.nextValidation = String.valueOf(value);
            } else if ("ALARM_TIME".equalsIgnoreCase(fieldName)) {
                this.alarmTime = String.valueOf(value);
            } else if ("ONPREM_INFO".equalsIgnoreCase(fieldName)) {
                this.onpremInfo = Integer.valueOf("" + value);
            } else if ("REQUESTER_PACKAGE_NAME".equalsIgnoreCase(fieldName)) {
                this.requesterPackageName = "" + value;
            } else if("LICENSE_KEY".equalsIgnoreCase(fieldName)) {
                // What is stored is the output of KlmUtils.maskLicenseKey, not the raw value that
                // was read.
                this.licenseKey = KlmUtils.maskLicenseKey(String.valueOf(value));
            } else if("SKU".equalsIgnoreCase(fieldName)) {
                this.sku = String.valueOf(value);
            } else if("PRODUCT_TYPE".equalsIgnoreCase(fieldName)) {
                this.productType = String.valueOf(value);
            }
        }
    }

    public final String[] getColumnNames() {
        // Lists the 13 names that setField handles, including _id, which toContentValues does not
        // write.
        return new String[]{"TIME", "TRACKER_ID", "PACKAGE_NAME", "_id", "LICENSE_EXPIRY", "LICENSE_STATUS", "NEXT_VALIDATION", "ALARM_TIME", "ONPREM_INFO", "REQUESTER_PACKAGE_NAME", "LICENSE_KEY", "SKU", "PRODUCT_TYPE"};
    }

    public final String getRowIdString() {
        return "" + rowId;
    }
}
