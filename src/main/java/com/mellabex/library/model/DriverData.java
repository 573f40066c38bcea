/*
 * Immutable record of a driver's id, names, rating and phone, set once in the constructor and only
 * read afterwards; the constructor's phoneAreaCode argument is what getPhoneAreaCode returns.
 */
package com.mellabex.library.model;

public class DriverData {
	private int mId;
	private String mFirstName;
	private String mLastName;
	private float mRating;
	private String mAreaPhone;
	private String mPhone;
	
	public DriverData (int id, String firstName, String lastName, float rating, String phoneAreaCode,
			String phone){
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mRating = rating;
		mAreaPhone = phoneAreaCode;
		mPhone = phone;
	}

	public int getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public float getRating() {
		return mRating;
	}

	public String getPhoneAreaCode() {
		return mAreaPhone;
	}

	public String getPhone() {
		return mPhone;
	}		
}
