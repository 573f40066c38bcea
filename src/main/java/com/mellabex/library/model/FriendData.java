/*
 * Holds one friend's contact details plus a selection flag, and can be passed between Android
 * components as a Parcelable. A friend counts as a Facebook, email or phone user when the matching
 * value is non-null and non-empty, so one friend can be several at once.
 */
package com.mellabex.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendData implements Parcelable {
	private String mName;
	private String mFacebookId;
	private String mEmail;
	private String mFacebookEmail;
	private String mPhone;
	private boolean mSelected;
	
	/**
	 * The Facebook email is not set here and stays null, and the friend starts unselected, until
	 * setFacebookEmail or setSelected is called.
	 */
	public FriendData (String name, String fbId, String email, String phone){
		mName = name;
		mFacebookId = fbId;
		mEmail = email;
		mPhone = phone;
	}
	
	public String getName() {
		return mName;
	}
	public boolean isFacebookUser(){
		return mFacebookId != null && !mFacebookId.equals("");
	}
	public boolean isEmailUser(){
		return mEmail != null && !mEmail.equals("");
	}
	public boolean isPhoneUser(){
		return mPhone != null && !mPhone.equals("");
	}	
	
	public String getFacebookId() {
		return mFacebookId;
	}
	public String getEmail() {
		return mEmail;
	}
	public String getFacebookEmail() {
		return mFacebookEmail;
	}
	public void setFacebookEmail(String fbEmail) {
		mFacebookEmail = fbEmail;
	}
	public String getPhone() {
		return mPhone;
	}
	public boolean isSelected() {
		return mSelected;
	}
	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}
	
	public static final Parcelable.Creator<FriendData> CREATOR = new Parcelable.Creator<FriendData>() {  
	    public FriendData createFromParcel(Parcel in) {  
	        return new FriendData(in);  
	    }  
	  
	    public FriendData[] newArray(int size) {  
	        return new FriendData[size];  
	    }  
	};

	  
	/**
	 * Fields must be read in the same order writeToParcel writes them: name, Facebook id, email,
	 * phone, Facebook email, then the selected flag as a one-element boolean array. Any change in
	 * order would shift every value.
	 */
	public FriendData(Parcel in) {  
	     mName = in.readString();  
	     mFacebookId = in.readString();  
	     mEmail = in.readString();
	     mPhone = in.readString();
	     mFacebookEmail = in.readString();
	     
	     boolean[] myBooleanArr = new boolean[1]; 
	     in.readBooleanArray(myBooleanArr); 
	     mSelected = myBooleanArr[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	     out.writeString(mName);  
	     out.writeString(mFacebookId);
	     out.writeString(mEmail);
	     out.writeString(mPhone);
	     out.writeString(mFacebookEmail);
	     out.writeBooleanArray(new boolean[]{mSelected});  

	}
	
	
}
