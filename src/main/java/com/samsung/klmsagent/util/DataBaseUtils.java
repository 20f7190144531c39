/*
 * Static helpers that read or update the agent's device and container tables through a DataSource
 * from DataSourceManager. Device lookups by activation id put the id into a DeviceData template
 * and query "_id=?", and each helper acts on the first matching row only. The database reads fall
 * back to null, 0, -1 or false when no row matches or an exception occurs, and the setters do
 * nothing when the row is missing. setLicenseStatus is the only helper that calls back into
 * CallotherLicense, doing so when a status change crosses the active value.
 */
package com.samsung.klmsagent.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.KLMSComponent;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataBaseUtils {

    private final static String TAG = "DataBaseUtils(): ";

    /**
     * Private so the class is used only through its static methods.
     */
    private DataBaseUtils()
    {}

    /**
     * Returns the tracker id of the row with this activation id, or null when there is none or the
     * query throws.
     */
    public static String getDeviceTrackerId(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        String result = null;
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                result = deviceDataLst.get(0).getTrackerId();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getDeviceTrackerId(activationId) has Exception.", e);
            dataSource.close();
        }
        return result;
    }

    /**
     * Same lookup, keyed by package name, which is passed as the bound argument of the where
     * clause.
     */
    public static String getDeviceTrackerId(String packageName) {
        DataSource dataSource = DataSourceManager.getDataSource();
        String[] whereArgs = { packageName };
        String result = null;
        try {
            List<DeviceData> deviceLst = dataSource.fetchData("PACKAGE_NAME=?", new DeviceData(), whereArgs);
            if (deviceLst != null && !deviceLst.isEmpty()) {
                result = deviceLst.get(0).getTrackerId();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getDeviceTrackerId(packageName) has Exception.", e);
            dataSource.close();
        }
        return result;
    }

    /**
     * Reads the container table without a filter and returns the tracker id of whichever row comes
     * first, or null when the table is empty.
     */
    public static String getContainerTrackerId() {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            List<ContainerData> containerLst = dataSource.fetchData(null, new ContainerData());
            if (containerLst != null && !containerLst.isEmpty()) {
                return containerLst.get(0).getTrackerID();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getContainerTrackerId() has Exception.", e);
        } finally {
            dataSource.close();
        }
        return null;
    }

    /**
     * Returns null when no row matches or on exception. Otherwise it returns a map with keys
     * ALARM_TIME and NEXT_VALIDATION, in which an empty or missing alarm string becomes a null
     * value. For example, alarm "" gives ALARM_TIME=null alongside the stored next-validation
     * string.
     */
    public static Map<String, String> getAlarmTime(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
		Map<String, String> resultMap = new HashMap<String, String>();
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
				resultMap = null;
            }else{
				if(deviceDataLst.get(0).getAlarmTime() == null || deviceDataLst.get(0).getAlarmTime().isEmpty()) {
					resultMap.put("ALARM_TIME", null);
				}else{
					resultMap.put("ALARM_TIME", deviceDataLst.get(0).getAlarmTime());
				}
				resultMap.put("NEXT_VALIDATION", deviceDataLst.get(0).getNextValidation());
			}
			return resultMap;
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getAlarmTime() has Exception.", e);
            dataSource.close();
        }
		return null;
    }

    /**
     * The MDM id here is the package name stored on the activation row; null when the row is
     * missing.
     */
    public static String getMDMId(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        String result = null;
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                result = deviceDataLst.get(0).getPackageName();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getMDMId() has Exception.", e);
            dataSource.close();
        }
        return result;
    }

    /**
     * 0 is returned for a missing row or an exception and also for a stored status of 0, so
     * callers cannot tell these cases apart.
     */
    public static int getLicenseStatus(int activationId) {
        DataSource dataSource = DataSourceManager.getDataSource();
        int result = 0;
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst != null && !deviceDataLst.isEmpty()) {
                result = deviceDataLst.get(0).getLicenseStatus();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getLicenseStatus() has Exception.", e);
            dataSource.close();
        }
        return result;
    }

    /**
     * Stores the time as a decimal string; a missing row makes this a no-op.
     */
    public static void setAlarmTime(int activationId, long time) {
        KLMSLogger.d(TAG + "setAlarmTime().activationId: " + activationId);

        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }

            deviceDataLst.get(0).setAlarmTime(Long.toString(time));
            dataSource.updateData("_id=?", deviceDataLst.get(0));

        } catch (Exception e) {
            KLMSLogger.e(TAG + "setAlarmTime() has Exception.", e);
        }
        dataSource.close();
    }

    public static void setLicenseStatus(int activationId, int status) {
        KLMSLogger.d(TAG + "setLicenseStatus().activationId: " + activationId);

        DataSource dataSource = DataSourceManager.getDataSource();

        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }

            // The old status is read before it is overwritten so that the change can be compared
            // below.
            int currentlicenseStatus = deviceDataLst.get(0).getLicenseStatus();
            deviceDataLst.get(0).setLicenseStatus(status);
            int success = dataSource.updateData("_id=?", deviceDataLst.get(0));
            if (success != 0)
                KLMSLogger.d(TAG + "successfully updated in setLicenseStatus()");
            else
                KLMSLogger.d(TAG + "error updating in setLicenseStatus()");

            KLMSLogger.d(TAG + "setLicenseStatus().currentlicenseStatus: " + currentlicenseStatus + " | licenseStatus: " + status);

            // Only a change across status 1 triggers the state refresh: 0 to 1 or 1 to 2 does, 0
            // to 2 does not. It runs after updateData because KLM_Status_Change_Process re-reads
            // the device table, and it runs even when the update reported zero rows.
            if (isLicenseStatus(currentlicenseStatus) != isLicenseStatus(status)) {
                CallotherLicense.getInstance().KLM_Status_Change_Process();
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "setLicenseStatus() has Exception.", e);
        }
        dataSource.close();
    }

    /**
     * Only status 1 counts; every other value, including 0 and negatives, gives false.
     */
    public static boolean isLicenseStatus(int status) {
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetCronSettings(int activationId, long nextValidation) {

        DataSource dataSource = DataSourceManager.getDataSource();
        KLMSLogger.d(TAG + " resetCronSettings(): " + activationId);
        try {
            DeviceData deviceData = new DeviceData();
            deviceData.set_id(activationId);
            List<DeviceData> deviceDataLst = dataSource.fetchData("_id=?", deviceData);
            if (deviceDataLst == null || deviceDataLst.isEmpty()) {
                return;
            }

            // The next validation is stored as an interval and the alarm as an absolute time. With
            // now = 1,000,000 ms and nextValidation = 86,400,000, the alarm becomes "87400000".
            deviceDataLst.get(0).setNextValidation(Long.toString(nextValidation));
            deviceDataLst.get(0).setAlarmTime((Long.toString(System.currentTimeMillis() + nextValidation)));

            int success = dataSource.updateData("_id=?", deviceDataLst.get(0));
            if (success != 0)
                KLMSLogger.d(TAG + "successfully updated in resetCronSettings()");
            else
                KLMSLogger.d(TAG + "error in updating resetCronSettings()");

        } catch (Exception e) {
            KLMSLogger.e(TAG + "resetCronSettings() has Exception.", e);
        }
        dataSource.close();
    }

    /**
     * Status of the first container row, or -1 when the table is empty or the query throws.
     */
    public static int getContainerStatus() {
        DataSource dataSource = DataSourceManager.getDataSource();
        try {
            List<ContainerData> containerLst = dataSource.fetchData(null, new ContainerData());
            if (containerLst != null && !containerLst.isEmpty()) {
                return containerLst.get(0).getContainerStatus();
            }
        } catch (Exception e) {
            KLMSLogger.e(TAG + "getContainerStatus() has Exception.", e);
        } finally {
            dataSource.close();
        }
        return -1;
    }

    public static String convertFromPkgNameToAppName(String pkgNameString) {
        try {
            PackageManager packageManager = KLMSContextManager.getContext().getPackageManager();
            ApplicationInfo applicationInfo;
            // getApplicationInfo throws for a package that is not installed. The catch then
            // returns the package name itself as the display name.
            applicationInfo = packageManager.getApplicationInfo(pkgNameString, 0);
            final String appNameString = (String) (applicationInfo != null ? packageManager
                    .getApplicationLabel(applicationInfo) : null);

            KLMSLogger.i(TAG + "convertFromPkgNameToAppName: " + pkgNameString + " >> " + appNameString);
            return appNameString;
        } catch (Exception e) {
            KLMSLogger.i(TAG + "convertFromPkgNameToAppName has Exception. >> " + pkgNameString);
            e.printStackTrace();
        }
        return pkgNameString;
    }

    public static boolean checkIfOnPrem(){
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());

            // A null list throws inside the try and ends as false. Otherwise any row with
            // onPremInfo 1 makes the result true.
            if (deviceLst.size() > 0){
                for(DeviceData deviceData : deviceLst){
                    if(deviceData.getOnPremInfo() == 1){
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "checkIfOnPrem() has Exception.", e);
        } finally {
            dataSourceCheck.close();
        }
        return false;
    }

    public static boolean checkKnoxLicenseActivationRecord() {
        DataSource dataSourceCheck = DataSourceManager.getDataSource();
        boolean hasRecord = false;
        try {
            List<DeviceData> deviceLst = dataSourceCheck.fetchData(null, new DeviceData());

            // True as soon as one device row exists. An empty table, a null list or an exception
            // gives false.
            if (deviceLst.size() > 0){
                hasRecord = true;
                return hasRecord;
            }

        } catch (Exception e) {
            KLMSLogger.e(TAG + "checkKnoxLicenseActivationRecord() has Exception.", e);
        } finally {
            dataSourceCheck.close();
        }
        return hasRecord;
    }
	
	public static String getPackageNameUsingContainerId(int containerId) {
		DataSource dataSource = DataSourceManager.getDataSource();
		try {
			ContainerData containerData = new ContainerData();
			// The container id is stored in the template as a decimal string before querying by
			// CONTAINER_ID. Returns null when no container matches.
			containerData.setContainerID(Integer.toString(containerId));
			List<ContainerData> containerDataLst = dataSource.fetchData("CONTAINER_ID=?", containerData);
			if (containerDataLst != null && !containerDataLst.isEmpty()) {
				return containerDataLst.get(0).getPackageName();
			}
		} catch (Exception e) {
			KLMSLogger.e(TAG + "getPackageNameUsingContainerId() has Exception.", e);
		} finally {
			dataSource.close();
		}
		return null;
	}
}
