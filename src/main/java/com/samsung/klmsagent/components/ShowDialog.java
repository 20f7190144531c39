package com.samsung.klmsagent.components;

/**
 * 
 * Interface to show a Dialog and to dismiss it.
 * 
 */
public interface ShowDialog {

    /**
     * Obtained from KLMSAlertBoxFactory.getDialog(), which may return null.
     */
    public abstract void show();

    public abstract void dismissDialog();
}
