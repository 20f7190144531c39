package com.samsung.klmsagent.components;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 
 * Abstract listener for the KLM dialog handlers, handling both clicks and key events.
 *
 */
public abstract class KLMOnClickListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    private Activity activity;

    /**
     * Implementations keep their own activity reference because this field is private; set it
     * before the dialog can deliver clicks or keys.
     */
    public abstract void setActivity(Activity activity);
}
