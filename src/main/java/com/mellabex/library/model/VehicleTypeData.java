/*
 * Holds one vehicle type's name, notice value, passenger and luggage capacities, selection and
 * default flags, and service level. An instance can be built from explicit values, from a
 * VehicleCategory or from a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: id, name, notice, the three capacities, a two-element boolean array,
 * then service level id and name. Keeping that order lets an instance pass between Android
 * components through CREATOR.
 */
package com.mellabex.library.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellabex.library.R;

public class VehicleTypeData implements Parcelable {

	private String mType;
	private int mNotice, mPassengers, mLargeLuggage, mSmallLuggage, mId, mServiceLevelId;
	private String mServiceLevelName;
	private boolean mSelected, mDefault;

	/**
	 * Sets only the name to ""; numbers stay 0, flags stay false and the service level name stays
	 * null, which Parcel.writeString and readString carry through as null.
	 */
	public VehicleTypeData() {
		mType = "";
	}

	public VehicleTypeData(int id, String type, int notice, int pass, int large, int small, boolean defaultT,
						   int service_id, String service_name) {
		mId = id;
		mType = type;
		mNotice = notice;
		mPassengers = pass;
		mLargeLuggage = large;
		mSmallLuggage = small;
		mSelected = false;
		mDefault = defaultT;
		mServiceLevelId = service_id;
		mServiceLevelName = service_name;
	}

	/**
	 * A category carries no service level, so id 0 and an empty name are used; selection always
	 * starts false.
	 */
	public VehicleTypeData(VehicleCategory category) {
		mId = category.getId();
		mType = category.getName();
		mNotice = category.getRequiredNoticeTime();
		mPassengers = category.getCapacityPassengers();
		mLargeLuggage = category.getCapacityLargeLuggage();
		mSmallLuggage = category.getCapacitySmallLuggage();
		mSelected = false;
		mDefault = category.isDefaultCategoryForCountry();
		mServiceLevelId = 0;
		mServiceLevelName = "";
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mType;
	}

	public void setName(String type) {
		this.mType = type;
	}

	public int getNotice() {
		return mNotice;
	}

	public void setNotice(int notice) {
		this.mNotice = notice;
	}

	/**
	 * Zero notice yields the "now" string; any other value, including a negative one, is put
	 * before the wait string, so a notice of 15 gives "15 " followed by that string.
	 */
	public String getNoticeFormatted(Context c) {
		if (mNotice == 0) {
			return c.getResources().getString(R.string.b_vp_now);
		} else {
			return mNotice + " " + c.getResources().getString(R.string.b_vp_wait);
		}
	}

	public int getPassengersCapacity() {
		return mPassengers;
	}

	public void setPassengersCapacity(int capacity) {
		this.mPassengers = capacity;
	}

	public int getLargeLuggageCapacity() {
		return mLargeLuggage;
	}

	public void setLargeLuggageCapacity(int capacity) {
		this.mLargeLuggage = capacity;
	}

	public int getSmallLuggageCapacity() {
		return mSmallLuggage;
	}

	public void setSmallLuggageCapacity(int capacity) {
		this.mSmallLuggage = capacity;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	public boolean isDefault() {
		return this.mDefault;
	}

	public void setDefault(boolean mDefault) {
		this.mDefault = mDefault;
	}

	public int getServiceLevelId() {
		return mServiceLevelId;
	}

	public void setServiceLevelId(int mServiceLevelId) {
		this.mServiceLevelId = mServiceLevelId;
	}

	public String getServiceLevelName() {
		return mServiceLevelName;
	}

	public void setServiceLevelName(String mServiceLevelName) {
		this.mServiceLevelName = mServiceLevelName;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reading out of order would
	 * shift every later value into the wrong field.
	 */
	public VehicleTypeData(Parcel in) {
		mId = in.readInt();
		mType = in.readString();
		mNotice = in.readInt();
		mPassengers = in.readInt();
		mLargeLuggage = in.readInt();
		mSmallLuggage = in.readInt();

		// readBooleanArray needs an array of the written length, two here, holding selected then
		// default.
		boolean[] myBooleanArr = new boolean[2];
		in.readBooleanArray(myBooleanArr);
		mSelected = (myBooleanArr[0]);
		mDefault = myBooleanArr[1];

		mServiceLevelId = in.readInt();
		mServiceLevelName = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		out.writeString(mType);
		out.writeInt(mNotice);
		out.writeInt(mPassengers);
		out.writeInt(mLargeLuggage);
		out.writeInt(mSmallLuggage);

		out.writeBooleanArray(new boolean[]{this.mSelected, this.mDefault});

		out.writeInt(mServiceLevelId);
		out.writeString(mServiceLevelName);
	}

	/**
	 * Android finds this field by name to rebuild instances; newArray returns an array of nulls
	 * for the caller to fill.
	 */
	public static final Creator<VehicleTypeData> CREATOR = new Creator<VehicleTypeData>() {

		@Override
		public VehicleTypeData createFromParcel(Parcel in) {
			return new VehicleTypeData(in);
		}

		@Override
		public VehicleTypeData[] newArray(int size) {
			return new VehicleTypeData[size];
		}
	};
}
