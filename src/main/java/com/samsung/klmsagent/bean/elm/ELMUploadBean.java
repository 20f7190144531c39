/*
 * Pairs an ELM upload request container with its response container on top of the shared
 * LicenseBean state, and carries both, plus retryCount, across an Android Parcel. Both
 * constructors put the bean in the UPLOAD_REQUEST state.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

import java.util.Random;

public class ELMUploadBean extends LicenseBean {
    private ELMUploadRequestBean mUploadrRequestContainer = null;
    private ELMUploadResponseBean mUploadResponseContainer = null;

    public ELMUploadBean() {
        mUploadrRequestContainer = new ELMUploadRequestBean();
        mUploadResponseContainer = new ELMUploadResponseBean();
        states = ProcessStates.UPLOAD_REQUEST;
        
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        // processID falls in 100 to 999, because nextInt(900) gives 0 to 899 before the 100 is
        // added. Beans built in the same millisecond share a seed and so an id.
        processID = rand.nextInt(900)+100;
    }

    public ELMUploadBean(Parcel in) {
        // The state is set here because the parcel carries only the two containers and retryCount,
        // so processID is not restored.
        states = ProcessStates.UPLOAD_REQUEST;
        readFromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ELMUploadBean createFromParcel(Parcel in) {
            return new ELMUploadBean(in);
        }

        public ELMUploadBean[] newArray(int size) {
            return new ELMUploadBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel: request container, response container, then
        // retryCount.
        dest.writeValue(mUploadrRequestContainer);
        dest.writeValue(mUploadResponseContainer);
        dest.writeInt(retryCount);
    }

    public void readFromParcel(Parcel in) {
        // Uses this bean's own class loader to rebuild both containers, which are in the same
        // package.
        mUploadrRequestContainer = (ELMUploadRequestBean) in.readValue(getClass().getClassLoader());
        mUploadResponseContainer = (ELMUploadResponseBean) in.readValue(getClass().getClassLoader());
        retryCount = in.readInt();
    }

    public void setUploadRequestContainer(ELMUploadRequestBean UploadRequestContainer) {
        this.mUploadrRequestContainer = UploadRequestContainer;
    }

    public void setUploadResponseContainer(ELMUploadResponseBean UploadResponseContainer) {
        this.mUploadResponseContainer = UploadResponseContainer;
    }

    public ELMUploadRequestBean getUploadRequestContainer() {
        return mUploadrRequestContainer;
    }

    public ELMUploadResponseBean getUploadResponseContainer() {
        return mUploadResponseContainer;
    }

}
