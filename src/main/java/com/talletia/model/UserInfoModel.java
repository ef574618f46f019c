/*
 * Holds a user's uid, name, avatar URL, gender and ride mileage, and travels between screens as a
 * Parcelable extra. MainActivity treats uid -1 as logged out, and UserSettingActivity treats
 * gender 1 as male.
 */
package com.talletia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoModel implements Parcelable {
	public int uid;
	public String name;
	public String avatar_url;
	public int gender;
	public int ride_mile;

	public UserInfoModel() {
	}

	public static final Parcelable.Creator<UserInfoModel> CREATOR = new Parcelable.Creator<UserInfoModel>() {
		@Override
		public UserInfoModel createFromParcel(Parcel source) {
			// The read order must match writeToParcel field for field; a new field needs the same
			// position on both sides.
			UserInfoModel model = new UserInfoModel();
			model.uid = source.readInt();
			model.name = source.readString();
			model.avatar_url = source.readString();
			model.gender = source.readInt();
			model.ride_mile = source.readInt();
			return model;
		}

		@Override
		public UserInfoModel[] newArray(int size) {
			return new UserInfoModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(name);
		dest.writeString(avatar_url);
		dest.writeInt(gender);
		dest.writeInt(ride_mile);
	}
}
