/*
 * Builds ELM result beans: error beans for failed activation and validation, and RightsObject
 * instances parsed from a server JSON payload. The error builders reuse the caller's previous bean
 * when one is passed, so fields set earlier survive and only the failure fields are overwritten;
 * given null, they start from a fresh bean. createRightsObject reads every field strictly, so a
 * missing key or a wrong type aborts the whole parse, and the JSONException is rethrown unchecked
 * through sneakyThrow.
 */
package license.creator;

import android.util.Log;

import com.samsung.android.knox.license.RightsObject;

import java.util.ArrayList;

import license.LicenseAgentUtils;
import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import license.bean.LicenseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ElmBeanCreator extends LicenseAgentUtils {
    public static ElmActivationBean createActivationErrorBean(com.samsung.android.knox.license.Error error, LicenseBean prevActivationBean) {
        Log.i("ENTM:ELMBeansCreator", "getELMActivationErrorBean().START");
        // The cast throws ClassCastException if the previous bean is another subtype; null passes
        // the cast and leads to a new bean.
        ElmActivationBean bean = (ElmActivationBean) prevActivationBean;
        if (bean == null) {
            bean = new ElmActivationBean();
        }
        // The error is stored as given, and a null error is accepted.
        bean.error = error;
        // Clears issuedInstanceId and rightsObject so that nothing from an earlier success is reported.
        // requesterPackageName, processUuid and licenseKey keep their old values.
        bean.issuedInstanceId = null;
        bean.rightsObject = null;
        bean.result = "fail";
        Log.i("ENTM:ELMBeansCreator", "getELMActivationErrorBean().END");
        return bean;
    }

    public static RightsObject createRightsObject(JSONObject payload) {
        try {
            RightsObject rightsObject = new RightsObject();
            // getString and getLong throw when a key is absent or has the wrong type, so every one
            // of these keys is required.
            rightsObject.setInstanceId(payload.getString("instance_id"));
            rightsObject.setState(payload.getString("state"));
            rightsObject.setIssueDate(payload.getLong("issue_date"));
            rightsObject.setExpiryDate(payload.getLong("expire_date"));
            rightsObject.setLicenseType(payload.getString("license_type"));
            rightsObject.setUploadFrequencyTime(payload.getLong("upload_frequency"));
            rightsObject.setUploadTime(payload.getLong("upload_time"));
            JSONArray permissionJSON = payload.getJSONArray("permissions");
            ArrayList<String> list = new ArrayList<>();
            // The list keeps the JSON array order; an empty array gives an empty list, not null.
            for (int i = 0; i < permissionJSON.length(); i++) {
                list.add(permissionJSON.getString(i));
                Log.i("ENTM:ELMBeansCreator", permissionJSON.getString(i));
            }
            rightsObject.setPermissions(list);
            return rightsObject;
        } catch (JSONException e) {
            // The return is never reached; writing throw lets the method end without a return
            // statement.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reuses prevValidateBean if one is given. A bean of another subtype throws
     * ClassCastException. issuedInstanceId is left as it was.
     */
    public static ElmValidateBean createValidateErrorBean(com.samsung.android.knox.license.Error error, LicenseBean prevValidateBean) {
        Log.i("ENTM:ELMBeansCreator", "getELMValidateErrorBean().START");
        ElmValidateBean bean = (ElmValidateBean) prevValidateBean;
        if (bean == null) {
            bean = new ElmValidateBean();
        }
        bean.error = error;
        // Server time is cleared along with the rights object, while timeZone and retryCount keep
        // their old values.
        bean.rightsObject = null;
        bean.serverTime = null;
        bean.result = "fail";
        Log.i("ENTM:ELMBeansCreator", "getELMValidateErrorBean().END");
        return bean;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
