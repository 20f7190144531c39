/*
 * Pairs one container-removed request with its response under a process state so both can cross a
 * Parcel as one object. The no-argument constructor creates empty request and response objects and
 * sets the state to CONTAINER_REMOVED_REQUEST. The parcel form holds only the request and then the
 * response, and readFromParcel reads them back in that order.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class ContainerRemovedBean extends LicenseBean {

    private ContainerRemovedRequestBean mContainerRemovedRequestBean = null;
    private ContainerRemovedResponseBean mContainerRemovedResponseBean = null;

    public ContainerRemovedBean() {
        mContainerRemovedRequestBean = new ContainerRemovedRequestBean();
        mContainerRemovedResponseBean = new ContainerRemovedResponseBean();
        this.states = ProcessStates.CONTAINER_REMOVED_REQUEST;
    }

    /**
     * None of the no-argument setup runs here, so the request and response come only from the
     * parcel.
     */
    public ContainerRemovedBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores each object's Parcelable class name ahead of its data so readValue can
        // rebuild it. A null field is written and read back as null.
        dest.writeValue(mContainerRemovedRequestBean);
        dest.writeValue(mContainerRemovedResponseBean);
    }

    public void readFromParcel(Parcel in) {
        // The request must be read before the response, matching writeToParcel. This class's
        // loader resolves the nested bean classes, and a cast fails if the parcel holds other
        // types.
        this.mContainerRemovedRequestBean = (ContainerRemovedRequestBean) in.readValue(getClass().getClassLoader());
        this.mContainerRemovedResponseBean = (ContainerRemovedResponseBean) in.readValue(getClass().getClassLoader());
    }

    public ContainerRemovedRequestBean getContainerRemovedRequestBean() {
        return mContainerRemovedRequestBean;
    }

    public void setContainerRemovedRequestBean(ContainerRemovedRequestBean containerRemovedRequestBean) {
        this.mContainerRemovedRequestBean = containerRemovedRequestBean;
    }

    public ContainerRemovedResponseBean getContainerRemovedResponseBean() {
        return mContainerRemovedResponseBean;
    }

    public void setContainerRemovedResponseBean(ContainerRemovedResponseBean containerRemovedResponseBean) {
        this.mContainerRemovedResponseBean = containerRemovedResponseBean;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild the bean from a Parcel.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerRemovedBean createFromParcel(Parcel in) {
                    return new ContainerRemovedBean(in);
                }

                @Override
                public ContainerRemovedBean[] newArray(int size) {
                    return new ContainerRemovedBean[size];
                }
            };

}
