/*
 * Pairs one container-created request with its response under a process state so both can cross a
 * Parcel as one object. The no-argument constructor creates empty request and response objects and
 * sets the state to CONTAINER_CREATED_REQUEST. The parcel form holds only the request and then the
 * response, and readFromParcel takes them back in that order.
 */
package com.samsung.klmsagent.bean.container;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

public class ContainerCreatedBean extends LicenseBean {

    private ContainerCreatedRequestBean mContainerCreatedRequestBean = null;
    private ContainerCreatedResponseBean mContainerCreatedResponseBean = null;

    public ContainerCreatedBean() {
        mContainerCreatedRequestBean = new ContainerCreatedRequestBean();
        mContainerCreatedResponseBean = new ContainerCreatedResponseBean();
        this.states = ProcessStates.CONTAINER_CREATED_REQUEST;
    }

    /**
     * None of the no-argument setup runs here, so the request and response come only from the
     * parcel.
     */
    public ContainerCreatedBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each object with its Parcelable class name so readValue can rebuild the
        // right type. A null field is written and read back as null.
        dest.writeValue(mContainerCreatedRequestBean);
        dest.writeValue(mContainerCreatedResponseBean);
    }

    public void readFromParcel(Parcel in) {
        // readValue goes by position, so the request must be read before the response, as
        // writeToParcel wrote them. This class's loader resolves the nested bean classes.
        this.mContainerCreatedRequestBean = (ContainerCreatedRequestBean) in.readValue(getClass().getClassLoader());
        this.mContainerCreatedResponseBean = (ContainerCreatedResponseBean) in.readValue(getClass().getClassLoader());
    }

    public ContainerCreatedRequestBean getContainerCreatedRequestBean() {
        return mContainerCreatedRequestBean;
    }

    public void setContainerCreatedRequestBean(ContainerCreatedRequestBean containerCreatedRequestBean) {
        this.mContainerCreatedRequestBean = containerCreatedRequestBean;
    }

    public ContainerCreatedResponseBean getContainerCreatedResponseBean() {
        return mContainerCreatedResponseBean;
    }

    public void setContainerCreatedResponseBean(ContainerCreatedResponseBean containerCreatedResponseBean) {
        this.mContainerCreatedResponseBean = containerCreatedResponseBean;
    }

    /**
     * Android locates this field by the name CREATOR to rebuild the bean from a Parcel.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public ContainerCreatedBean createFromParcel(Parcel in) {
                    return new ContainerCreatedBean(in);
                }

                @Override
                public ContainerCreatedBean[] newArray(int size) {
                    return new ContainerCreatedBean[size];
                }
            };

}
