/*
 * Bundles an ELM validation exchange into one Parcelable: a request container, a response
 * container, a push point value and the retry count inherited from LicenseBean. Both constructors
 * put the inherited process state at ELM_VALIDATE_REQUEST. That state is not written to the
 * parcel, so a rebuilt bean always starts in it. The default constructor fills the containers with
 * empty beans, while the parcel constructor takes whatever writeToParcel stored, including null.
 */
package com.samsung.klmsagent.bean.elm;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.datamanager.EnumSeries.PushPointOfValidation;

public class ELMValidationBean  extends LicenseBean {
	
	private ELMValidationRequestBean mValidateRequestContainer = null;
	private ELMValidationResponseBean mValidateResponseContainer = null;
    private PushPointOfValidation  mPushPoint = null;
	
	/**
	 * Constructor
	 */
	public ELMValidationBean() {
		super();		
	    mValidateRequestContainer = new ELMValidationRequestBean();
	    mValidateResponseContainer = new ELMValidationResponseBean();
	    // UN_KNOWN stays until setPushPointOfValidation replaces it.
	    mPushPoint = PushPointOfValidation.UN_KNOWN;
	    this.states = ProcessStates.ELM_VALIDATE_REQUEST;
	}
	
	/**
	 * Constructor for creating object from parcelable
	 * @param parcel
	 */
	public ELMValidationBean(Parcel parcel) {
	  // Fields are restored from the parcel; the state is fixed for this bean.
	  this.states = ProcessStates.ELM_VALIDATE_REQUEST;
	  readFromParcel(parcel);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each container is written with writeValue, so it is packed as a nested Parcelable with a
		// type marker and unpacked through its own CREATOR; retryCount comes last as a plain int.
		dest.writeValue(this.mValidateRequestContainer);
		dest.writeValue(this.mValidateResponseContainer);
		dest.writeValue(this.mPushPoint);
		dest.writeInt(this.retryCount);
	}
	
	/**
     * Method for reading from parcelable 
     * @param parcel
     */
    public void readFromParcel(Parcel parcel) {
        // Reads in the write order: request, response, push point, retry count. Each class loader
        // lets readValue locate the class named in the parcel.
        this.mValidateRequestContainer = (ELMValidationRequestBean) parcel.readValue(ELMValidationRequestBean.class.getClassLoader());
        this.mValidateResponseContainer = (ELMValidationResponseBean) parcel.readValue(ELMValidationResponseBean.class.getClassLoader());
        this.mPushPoint = (PushPointOfValidation) parcel.readValue(PushPointOfValidation.class.getClassLoader());
        this.retryCount = parcel.readInt();
    }
	
	public void setPushPointOfValidation(PushPointOfValidation mPushPointOfValidation) {
		this.mPushPoint = mPushPointOfValidation;
	}
	
	public PushPointOfValidation getPushPointOfValidation() {
		return this.mPushPoint;
	}
	
	public void setValidateRequestContainer(ELMValidationRequestBean validateRequestContainer){
		this.mValidateRequestContainer = validateRequestContainer;
	}
	
	public void setValidateResponseContainer(ELMValidationResponseBean validateResponseContainer){
		this.mValidateResponseContainer = validateResponseContainer;
	}

	public ELMValidationRequestBean getValidateRequestContainer(){
		return this.mValidateRequestContainer;
	}
	
	public ELMValidationResponseBean getValidateResponseContainer(){
		return this.mValidateResponseContainer;
	}
	
	/**
     * A parcelable helper class. Magical words, needed to Generate objects
     * from Parcel. Don't Change.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Routes through the Parcel constructor, so a bean made here also gets the fixed
        // ELM_VALIDATE_REQUEST state.
        public ELMValidationBean createFromParcel(Parcel source) {
            return new ELMValidationBean(source);
        }

        public ELMValidationBean[] newArray(int size) {
            return new ELMValidationBean[size];
        }
    };
	
}
