/*
 * Wraps one AlertDialog that is built at construction from a title, a content view and a map of
 * button labels to listeners. The constructor binds up to three map entries to the dialog's
 * buttons in the map's iteration order. show and dismissDialog then act on that same dialog.
 */
package com.samsung.klmsagent.components;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.samsung.klmsagent.util.KLMSLogger;

import java.util.Map;

/**
 * An Implementation of {@link ShowDialog} intended to show View as in content
 * in the Alert.
 */
public class KLMSAlertBoxView implements ShowDialog {

    private AlertDialog dialog;

    /**
     * With a HashMap, as the factory passes, which label lands on which button follows the map's
     * iteration order, not insertion order. A one-entry map always gets the first button.
     */
    public KLMSAlertBoxView(final Context context, String title, final View contentView,
            Map<String, KLMOnClickListener> handlers) {
        this.dialog = new AlertDialog.Builder(context).create();
        this.dialog.setTitle(title);
        this.dialog.setView(contentView);
        int i = 0;

        // The first three handlers are bound to the dialog's three buttons; the rest are ignored
        for (Map.Entry<String, KLMOnClickListener> clickHandler : handlers.entrySet()) {
            switch (i) {
            case 0:
                // setButton, setButton2 and setButton3 set the positive, negative and neutral
                // buttons. Each bound entry also replaces the key listener, so the last of the
                // first three entries handles keys; with one entry, that handler serves both the
                // button and keys.
                this.dialog.setButton(clickHandler.getKey(), clickHandler.getValue());
                this.dialog.setOnKeyListener(clickHandler.getValue());
                ++i;
                continue;
            case 1:
                this.dialog.setButton2(clickHandler.getKey(), clickHandler.getValue());
                this.dialog.setOnKeyListener(clickHandler.getValue());
                ++i;
                continue;
            case 2:
                this.dialog.setButton3(clickHandler.getKey(), clickHandler.getValue());
                this.dialog.setOnKeyListener(clickHandler.getValue());
                ++i;
                continue;
            default:
                ++i;
            }
        }
    }

    @Override
    public void show() {
        dialog.show();

    }

    @Override
    public void dismissDialog() {
        KLMSLogger.d("checking if we have a instance associated to this activity dialog.");
        if (dialog != null) {
            KLMSLogger.d("Dismissing the dialog.");
            dialog.dismiss();
        } else {
            KLMSLogger.d("no dialog instance associated to this activity.");
        }
    }

}
