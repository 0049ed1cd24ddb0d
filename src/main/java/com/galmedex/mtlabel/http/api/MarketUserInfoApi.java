package com.galmedex.mtlabel.http.api;

import config.AppInfo;

import g5.f_2;

import r2.e_2;

public final class MarketUserInfoApi implements e_2 {

    private final int marketPlace = 1;

    @g5.e_2
    private final String versionName;

    private final int versionCode;

    @Override
    @g5.e_2
    public String f() {
        return "MHT/getMarketUserInfo";
    }

    public static final class Bean {

        /**
         * Holds JSON as a plain string. It is not parsed in this class.
         */
        @f_2
        private String tempJson;

        @f_2
        public final String getTempJson() {
            return tempJson;
        }

        public final void setTempJson(@f_2 String tempJson) {
            this.tempJson = tempJson;
        }
    }

    /**
     * Version name and code are read once from AppInfo here. An instance keeps reporting the
     * version it was built with.
     */
    public MarketUserInfoApi() {
        AppInfo appInfo = AppInfo.INSTANCE;
        this.versionName = appInfo.getVersionName();
        this.versionCode = appInfo.getVersionCode();
    }
}
