/*
 * Groups a license validation request with its response and a retry count for transfer as a
 * Parcelable. The default constructor starts with empty request and response beans and sets the
 * inherited state to the validation-request step. The Parcel constructor refills the same three
 * values by reading them in writing order, and the state is not carried in the parcel.
 */
package com.samsung.klmsagent.bean.klm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class KLMValidationBean extends LicenseBean {

    private KLMValidationRequestBean mValidationRequestBean = null;
    private KLMValidationResponseBean mValidationResponseBean = null;

    public KLMValidationBean() {
        mValidationRequestBean = new KLMValidationRequestBean();
        mValidationResponseBean = new KLMValidationResponseBean();
        states = ProcessStates.KLM_VALIDATION_REQUEST;
    }

    public KLMValidationBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records each bean's class along with its data, so readFromParcel can cast the
        // result back, or get null if null was written.
        dest.writeValue(mValidationRequestBean);
        dest.writeValue(mValidationResponseBean);
        dest.writeInt(retryCount);
    }

    public void readFromParcel(Parcel in) {
        mValidationRequestBean = (KLMValidationRequestBean) in.readValue(getClass().getClassLoader());
        mValidationResponseBean = (KLMValidationResponseBean) in.readValue(getClass().getClassLoader());
        // Read last to match the write order.
        retryCount = in.readInt();
    }

    public void setValidationRequestBean(KLMValidationRequestBean ValidationRequestBean) {
        mValidationRequestBean = ValidationRequestBean;
    }

    public KLMValidationRequestBean getValidationRequestBean() {
        return mValidationRequestBean;
    }

    public void setValidationResponseBean(KLMValidationResponseBean ValidationResponseBean) {
        mValidationResponseBean = ValidationResponseBean;
    }

    public KLMValidationResponseBean getValidationResponseBean() {
        return mValidationResponseBean;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KLMValidationBean createFromParcel(Parcel in) {
            return new KLMValidationBean(in);
        }

        public KLMValidationBean[] newArray(int size) {
            return new KLMValidationBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
