/*
 * Pairs a license deactivation request with its response and a retry count, and moves them across
 * a Parcel. The no-argument constructor starts with empty request and response beans and sets the
 * inherited state to the deactivation-request step. The Parcel constructor restores the beans and
 * the retry count by reading them in the order writeToParcel wrote them, and the state value is
 * not part of the parcel.
 */
package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class KLMDeactivationBean extends LicenseBean {

    private KLMDeactivationRequestBean mDeactivationRequestBean = null;
    private KLMDeactivationResponseBean mDeactivationResponseBean = null;

    public KLMDeactivationBean() {
        mDeactivationRequestBean = new KLMDeactivationRequestBean();
        mDeactivationResponseBean = new KLMDeactivationResponseBean();
        states = ProcessStates.KLM_DEACTIVATION_REQUEST;
    }

    public KLMDeactivationBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each bean is written with writeValue so its class name travels with it, letting
        // readFromParcel rebuild the right type or a null.
        dest.writeValue(mDeactivationRequestBean);
        dest.writeValue(mDeactivationResponseBean);
        dest.writeInt(retryCount);
    }

    public void readFromParcel(Parcel in) {
        mDeactivationRequestBean = (KLMDeactivationRequestBean) in.readValue(getClass().getClassLoader());
        mDeactivationResponseBean = (KLMDeactivationResponseBean) in.readValue(getClass().getClassLoader());
        // The retry count is read last because it was written last.
        retryCount = in.readInt();
    }

    public void setDeactivationRequestBean(KLMDeactivationRequestBean DeactivationRequestBean) {
        mDeactivationRequestBean = DeactivationRequestBean;
    }

    public void setDeactivationResponseBean(KLMDeactivationResponseBean DeactivationResponseBean) {
        mDeactivationResponseBean = DeactivationResponseBean;
    }

    public KLMDeactivationRequestBean getDeactivationRequestBean() {
        return mDeactivationRequestBean;
    }

    public KLMDeactivationResponseBean getDeactivationResponseBean() {
        return mDeactivationResponseBean;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMDeactivationBean createFromParcel(Parcel in) {
            return new KLMDeactivationBean(in);
        }

        public KLMDeactivationBean[] newArray(int size) {
            return new KLMDeactivationBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
