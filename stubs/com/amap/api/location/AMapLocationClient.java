package com.amap.api.location;

import android.content.Context;

/** Stand-in for AMap's location client: accepts the calls and never reports a location (no AMap service here). */
public class AMapLocationClient {

    public AMapLocationClient(Context context) {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {}

    public static void updatePrivacyAgree(Context context, boolean isAgree) {}

    public void setLocationListener(AMapLocationListener listener) {}

    public void startLocation() {}
}
