/*
 * Immutable x/y pair that can travel in a Parcel or be serialized.
 */
package com.dorrito.mobile.pod;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One touch point of a signature stroke.
 */
public class PodPoint implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private final float x;
	private final float y;

	public PodPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(x);
		dest.writeFloat(y);
	}

	public static final Creator<PodPoint> CREATOR = new Creator<PodPoint>() {
		@Override
		public PodPoint createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first float read is x and the second
			// is y. This matches the order writeToParcel writes them.
			return new PodPoint(source.readFloat(), source.readFloat());
		}

		@Override
		public PodPoint[] newArray(int size) {
			return new PodPoint[size];
		}
	};
}
