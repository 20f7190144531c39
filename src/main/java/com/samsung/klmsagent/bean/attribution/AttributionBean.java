/*
 * Bundles one attribution request, its response and a process state so the three can cross a
 * Parcel as one object. The no-argument constructor starts with empty request and response objects
 * and sets the state to ATTRIBUTION_REQUEST. The Parcel constructor skips that setup and fills all
 * three from readFromParcel. The write and read methods go by position, so their field order must
 * match.
 */
package com.samsung.klmsagent.bean.attribution;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class AttributionBean extends LicenseBean {

    /**
     * Created in the no-argument constructor and replaced by the setter or by readFromParcel. The
     * getter returns this same object, so a caller's changes to it show up in the next
     * writeToParcel.
     */
    private AttributionRequestBean mAttributionRequestBean = null;
    private AttributionResponseBean mAttributionResponseBean = null;

    public AttributionBean() {
        mAttributionRequestBean = new AttributionRequestBean();
        mAttributionResponseBean = new AttributionResponseBean();
        states = ProcessStates.ATTRIBUTION_REQUEST;
    }

    /**
     * None of the no-argument setup runs here, so the request, response and state all come only
     * from the parcel.
     */
    public AttributionBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag before the data, and for a Parcelable also its class name,
        // which readValue needs to rebuild the nested object. A null field is written as a null
        // value and is read back as null.
        dest.writeValue(mAttributionRequestBean);
        dest.writeValue(mAttributionResponseBean);
        dest.writeValue(states);
    }

    /**
     * Reads in the order writeToParcel wrote: the request first, then the response, then the state.
     */
    public void readFromParcel(Parcel in) {
        // This class's loader is passed so readValue can resolve the nested bean classes by their
        // recorded names. The casts fail if the parcel was not written by writeToParcel in this
        // same order.
        this.mAttributionRequestBean = (AttributionRequestBean) in.readValue(getClass().getClassLoader());
        this.mAttributionResponseBean = (AttributionResponseBean) in.readValue(getClass().getClassLoader());
        this.states = (ProcessStates) in.readValue(getClass().getClassLoader());
    }

    public AttributionRequestBean getAttributionRequestBean() {
        return mAttributionRequestBean;
    }

    public void setAttributionRequestBean(AttributionRequestBean attributionRequestBean) {
        this.mAttributionRequestBean = attributionRequestBean;
    }

    public AttributionResponseBean getAttributionResponseBean() {
        return mAttributionResponseBean;
    }

    public void setAttributionResponseBean(AttributionResponseBean attributionResponseBean) {
        this.mAttributionResponseBean = attributionResponseBean;
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds an
     * AttributionBean from a Parcel, and uses newArray for typed arrays.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public AttributionBean createFromParcel(Parcel in) {
                    return new AttributionBean(in);
                }

                @Override
                public AttributionBean[] newArray(int size) {
                    return new AttributionBean[size];
                }
            };

}
