/*
 * Holds one ELM activation exchange, made up of a request container, a response container and the
 * requesting package name, on top of the shared LicenseBean state, and carries it across an
 * Android Parcel. A bean built directly starts in the ELM_ACTIVATE_REQUEST state with a random
 * processID. A bean rebuilt from a parcel restores only the two containers, the package name and
 * retryCount.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;

import java.util.Random;

public class ELMActivationBean extends LicenseBean {
 // ELMActivationBean attributes
    private ELMActivationRequestBean mRegisterRequestContainer = null;
    private ELMActivationResponseBean mRegisterResponseContainer = null;
    private String mRequestPkgName = null;
    
    public ELMActivationBean() {
        mRegisterRequestContainer = new ELMActivationRequestBean();
        mRegisterResponseContainer = new ELMActivationResponseBean();
        mRequestPkgName = null;
        states = ProcessStates.ELM_ACTIVATE_REQUEST;
        
        Random rand = new Random();
        rand.setSeed(System.currentTimeMillis());
        // nextInt(900) yields 0 to 899, so processID falls in 100 to 999 and always has three
        // digits. Beans built in the same millisecond get the same seed and so the same id.
        processID = rand.nextInt(900)+100;
    }
    
    /**
     * Does not set states or processID, because neither one is written to the parcel.
     */
    public ELMActivationBean(Parcel in) {
        readFromParcel(in);
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public ELMActivationBean createFromParcel(Parcel in)
        {
            return new ELMActivationBean(in);
        }

        public ELMActivationBean[] newArray(int size)
        {
            return new ELMActivationBean[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly: request, response, package name, then
        // retryCount.
        dest.writeValue(mRegisterRequestContainer);
        dest.writeValue(mRegisterResponseContainer);
        dest.writeString(mRequestPkgName);
        dest.writeInt(retryCount);
    }

    public void readFromParcel(Parcel in) {
        // readValue needs a class loader that can find the nested bean classes, so this bean's own
        // loader, from the same package, is passed. The casts fail if the parcel was written in
        // another order.
        mRegisterRequestContainer = (ELMActivationRequestBean) in.readValue(getClass().getClassLoader());
        mRegisterResponseContainer = (ELMActivationResponseBean) in.readValue(getClass().getClassLoader());
        mRequestPkgName = in.readString();
        retryCount = in.readInt();
    }
    
    public void setRegisterRequestContainer(
            ELMActivationRequestBean mRegisterRequestContainer) {
        this.mRegisterRequestContainer = mRegisterRequestContainer;
    }

    public void setRegisterResponseContainer(
            ELMActivationResponseBean mRegisterResponseContainer) {
        this.mRegisterResponseContainer = mRegisterResponseContainer;
    }

    public ELMActivationRequestBean getRegisterRequestContainer() {
        return mRegisterRequestContainer;
    }

    public ELMActivationResponseBean getRegisterResponseContainer() {
        return mRegisterResponseContainer;
    }
    
    public String getRequestPackageName() {
        return mRequestPkgName;
    }

    public void setRequestPackageName(String RequestPkgName) {
        this.mRequestPkgName = RequestPkgName;
    }
}
