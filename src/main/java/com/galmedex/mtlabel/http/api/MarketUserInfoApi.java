/*
 * Describes a request that carries a fixed marketplace number and the app's version name and code.
 * It pairs the request with Bean, whose single nullable tempJson string is set and read without
 * processing.
 */
package com.galmedex.mtlabel.http.api;

import com.galmedex.mtlabel.config.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class MarketUserInfoApi implements IRequestApi {

    /**
     * Always 1; no setter changes it.
     */
    private final int marketPlace = 1;

    @NotNull
    private final String versionName;

    private final int versionCode;

    @Override
    @NotNull
    public String getApi() {
        return "MHT/getMarketUserInfo";
    }

    /**
     * Bean stores tempJson as plain text and does not parse it.
     */
    public static final class Bean {

        @Nullable
        private String tempJson;

        @Nullable
        public final String getTempJson() {
            return tempJson;
        }

        public final void setTempJson(@Nullable String tempJson) {
            this.tempJson = tempJson;
        }
    }

    /**
     * Version name and code are read once from AppConfig here. An instance keeps reporting the
     * version it was built with.
     */
    public MarketUserInfoApi() {
        AppConfig appConfig = AppConfig.INSTANCE;
        this.versionName = appConfig.getVersionName();
        this.versionCode = appConfig.getVersionCode();
    }
}
