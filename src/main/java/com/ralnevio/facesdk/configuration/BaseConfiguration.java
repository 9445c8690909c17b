/*
 * Shared Parcelable plumbing for the configuration classes.
 */
package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the configurations. It writes nothing itself: each CREATOR reads
 * CameraConfiguration's values first.
 */
public abstract class BaseConfiguration implements Parcelable {

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
