/*
 * Pairs a request that sends one fixed registerCode string with Bean, a holder for update details.
 * Bean uses Gson SerializedName annotations, so two of its fields take other names in JSON while
 * the rest keep their own names.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

import com.google.gson.annotations.SerializedName;

public final class UpdateCheckApi implements IRequestApi {

    /**
     * This is always the same string, and there is no setter for it.
     */
    @NotNull
    private final String registerCode = "YOUR_REGISTER_CODE";

    @Override
    @NotNull
    public String getApi() {
        return "MHT/downloadUse";
    }

    public static final class Bean {

        /**
         * The SerializedName annotation gives this field the name appUrl.
         */
        @SerializedName("appUrl")
        @Nullable
        private String downloadUrl;

        /**
         * This is a primitive boolean, so it reads false when nothing sets it, unlike the nullable
         * strings beside it.
         */
        private boolean forceUpdate;

        @Nullable
        private String updateContent;

        /**
         * The SerializedName annotation gives this field the name version.
         */
        @SerializedName("version")
        @Nullable
        private String versionName;

        @Nullable
        public final String getDownloadUrl() {
            return downloadUrl;
        }

        public final boolean isForceUpdate() {
            return forceUpdate;
        }

        @Nullable
        public final String getUpdateContent() {
            return updateContent;
        }

        @Nullable
        public final String getVersionName() {
            return versionName;
        }

        /**
         * Setters take the Java field names, not the JSON names from SerializedName.
         */
        public final void setDownloadUrl(@Nullable String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public final void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public final void setUpdateContent(@Nullable String updateContent) {
            this.updateContent = updateContent;
        }

        public final void setVersionName(@Nullable String versionName) {
            this.versionName = versionName;
        }
    }

}
