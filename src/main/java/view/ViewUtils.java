package view;

import android.view.View;

import callback.Callback;

public final class ViewUtils {
    /**
     * Hands the callback to the screen's root view; the callers use no result.
     */
    public static void setCallback(View view, Callback callback) {
        view.setTag(callback);
    }
}
