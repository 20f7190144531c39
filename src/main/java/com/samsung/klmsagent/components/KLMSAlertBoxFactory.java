/*
 * Builds the agent's license notice dialog. getDialog reads the stored notification app list and
 * turns each package name into a bulleted HTML row, placed between a header row and a footer row.
 * It shows those rows in a ListView inside an inflated layout. It then hands that view, with a
 * single OK handler, to KLMSAlertBoxView. The OK handler finishes the calling activity, and
 * back-key events are sent to that activity, so the dialog's life is tied to the activity passed
 * in.
 */
package com.samsung.klmsagent.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.i.DeviceServices;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class aids in building the dialog box for the KLMS Agent.
 */
public class KLMSAlertBoxFactory {
    private static final String TAG = "KLMSAlertBoxFactory(): ";
    private static KLMSServices<DeviceData> mDeviceHandler = new DeviceServices();

    private KLMSAlertBoxFactory() {
    }

    /**
     * Enumeration for various types of Dialog
     *
     */
    public enum DialogType {
        Text, View, validation
    }

    /**
     * Only DialogType.View builds a dialog; Text and validation fall to the default branch and
     * return null. ctx supplies the inflater, while activity backs the list adapter and receives
     * the button's finish call and key events.
     */
    public static ShowDialog getDialog(DialogType type, Context ctx, final Activity activity) {
        ShowDialog dialog = null;
        switch(type) {
        case View:
            KLMSLogger.d(TAG + "Taking dialog with text message.");
            final List<String> pkgList = KLMSSharedPreferences.getInstance()
                    .getNotificationAppList();
            Map<String, KLMOnClickListener> handlers = new HashMap<String, KLMOnClickListener>();
            // The listener declares its own activity field, which hides the outer activity
            // parameter inside this class. Only the setActivity call below fills that field;
            // before it, onClick and onKey would see null.
            KLMOnClickListener listner = new KLMOnClickListener() {
                private Activity activity;

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KLMSLogger.d(TAG + "Destroying Pop-up When user clicked OK Button.");
                    activity.finish();
                }

                @Override
                public void setActivity(Activity activity) {
                    this.activity = activity;
                }

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        KLMSLogger.d(TAG + "forwarding the key event to main activity.");
                        activity.dispatchKeyEvent(event);
                    }

                    // Returning true for every key, not just BACK, marks all key events as
                    // consumed, so the dialog does none of its own key handling and BACK presses
                    // reach the activity instead.
                    return true;
                }
            };
            listner.setActivity(activity);
            // The OK label is both the map key and the button text that KLMSAlertBoxView will
            // show.
            handlers.put(KLMSContextManager.getContext().getString(R.string.license_dialog_ok),
                    listner);

            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.activity_license_dialog, null);
            List<Spanned> view = new ArrayList<Spanned>();
            view.add(Html.fromHtml(KLMSContextManager.getContext().getString(
                    R.string.license_dialog_content_header)));

            // A null or empty list gives one bullet row with the empty-state text. Otherwise each
            // non-null, non-empty name adds a row: ["com.a.b", ""] yields the header, one bullet
            // row with the app name for com.a.b, and the footer, three rows in all.
            if (pkgList == null || pkgList.isEmpty()) {
                view.add(Html.fromHtml(KLMSContextManager.getContext().getString(R.string.bullet_point) + KLMSContextManager.getContext().getString(R.string.license_dialog_content_empty)));
            } else {
                for (String pkgName : pkgList) {
                    if (pkgName != null && !pkgName.isEmpty()) {
                        view.add(Html.fromHtml(KLMSContextManager.getContext().getString(R.string.bullet_point) + KLMSValidator.convertFromPkgNameToAppName(pkgName)));
                    }
                }
            }
            view.add(Html.fromHtml(KLMSContextManager.getContext().getString(
                    R.string.license_dialog_content_footer)));
            ListView list = (ListView) v.findViewById(R.id.container);
            // ArrayAdapter sets each Spanned as text in the single TextView of simple_list_item_1,
            // so the HTML styling from Html.fromHtml is kept.
            ArrayAdapter<Spanned> stringArray = new ArrayAdapter<Spanned>(activity,
                    android.R.layout.simple_list_item_1, view);
            list.setAdapter(stringArray);
            dialog = new KLMSAlertBoxView(activity, ctx.getString(R.string.license_dialog_title), v,
                    handlers);
            break;

        default:
            KLMSLogger.d(TAG + "getDialog() : Default");
            break;
        }

        return dialog;

    }
}
