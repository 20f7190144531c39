/*
 * Bundles one license activation request, its response, the asking package name and a retry count
 * so the set can pass between Android components as a Parcelable. The default constructor fills
 * both beans with empty instances and sets the inherited state to the activation-request step. The
 * Parcel constructor instead rebuilds the fields by reading them back in the same order
 * writeToParcel wrote them, and the state value is not part of the parcel.
 */
package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class KLMActivationBean extends LicenseBean {

    private KLMActivationRequestBean mActivationRequestBean = null;
    private KLMActivationResponseBean mActivationResponseBean = null;
    private String mRequestPkgName = null;

    public KLMActivationBean() {
        mActivationRequestBean = new KLMActivationRequestBean();
        mActivationResponseBean = new KLMActivationResponseBean();
        mRequestPkgName = null;
        states = ProcessStates.KLM_ACTIVATE_REQUEST;
    }

    public KLMActivationBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each bean with its type and class name, so a null bean also survives the
        // trip. readFromParcel must read these four values in exactly this order.
        dest.writeValue(mActivationRequestBean);
        dest.writeValue(mActivationResponseBean);
        dest.writeString(mRequestPkgName);
        dest.writeInt(retryCount);
    }

    public void readFromParcel(Parcel in) {
        // The class loader lets readValue locate the nested bean's CREATOR; the cast fails if the
        // parcel holds a different type at this position.
        mActivationRequestBean = (KLMActivationRequestBean) in.readValue(getClass().getClassLoader());
        mActivationResponseBean = (KLMActivationResponseBean) in.readValue(getClass().getClassLoader());
        mRequestPkgName = in.readString();
        retryCount = in.readInt();
    }

    public void setActivationRequestBean(KLMActivationRequestBean ActivationRequestBean) {
        mActivationRequestBean = ActivationRequestBean;
    }

    public void setRegisterResponseContainer(KLMActivationResponseBean registerResponseContainer) {
        mActivationResponseBean = registerResponseContainer;
    }

    public KLMActivationRequestBean getActivationRequestBean() {
        return mActivationRequestBean;
    }

    public KLMActivationResponseBean getActivationResponseBean() {
        return mActivationResponseBean;
    }

    public String getRequestPackageName() {
        return mRequestPkgName;
    }

    public void setRequestPackageName(String RequestPkgName) {
        mRequestPkgName = RequestPkgName;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMActivationBean createFromParcel(Parcel in) {
            return new KLMActivationBean(in);
        }

        public KLMActivationBean[] newArray(int size) {
            return new KLMActivationBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
