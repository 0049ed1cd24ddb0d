package com.amap.api.location;

import android.location.Location;

/** Stand-in for AMap's AMapLocation: a Location with AMap's error code and city. */
public class AMapLocation extends Location {

    private int mErrorCode;
    private String mCity;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getCity() {
        return mCity;
    }
}
