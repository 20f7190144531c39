package com.samsung.klmsagent.bean;

import android.os.Parcelable;

/**
 * <p>Title:LicenseBean</p>
 */
public abstract class LicenseBean implements Parcelable {

    /**Process states*/
	protected ProcessStates states=ProcessStates.UNKNOWN_STATE;

    /**processId respond to process id*/
	protected int processID=-1;

	/**Retry count to maintain number of times the failure events will occur*/
    protected int retryCount=0;

    /**
     *  Increments the failure count.
     */
    public void increseRetryCount()
    {
        // There is no upper bound. The count grows until setRetryCount resets it.
        retryCount++;
    }

	/**
	 * get RetryCount.
	 */
    public int getRetryCount()
    {
        return retryCount;
    }

	/**
	 * set the Retry count.
	 */
    public void setRetryCount(int nRetry)
    {
        retryCount = nRetry;
    }

    /**
     * Returns the process state.
     * @return process state
     */
    public ProcessStates getStates() {
        return states;
    }

    /**
     * Gets the process id.
     * @return process id
     */
    public int getprocessID() {
        // This stays -1 until a subclass assigns processID, since there is no setter here.
        return processID;
    }

}
