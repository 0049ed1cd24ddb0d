package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

import z1.c_2;

public final class UpdateCheckApi implements e_2 {

    @g5.e_2
    private final String registerCode = "YOUR_REGISTER_CODE";

    @Override
    @g5.e_2
    public String f() {
        return "MHT/downloadUse";
    }

    /**
     * Response holder. The string fields stay null when absent from the response.
     */
    public static final class Bean {

        /**
         * The c_2 annotation gives this field the name appUrl.
         */
        @c_2("appUrl")
        @f_2
        private String downloadUrl;

        /**
         * This is a primitive, so it stays false unless it is set.
         */
        private boolean forceUpdate;

        @f_2
        private String updateContent;

        /**
         * The c_2 annotation gives this field the name version.
         */
        @c_2("version")
        @f_2
        private String versionName;

        @f_2
        public final String getDownloadUrl() {
            return downloadUrl;
        }

        public final boolean isForceUpdate() {
            return forceUpdate;
        }

        @f_2
        public final String getUpdateContent() {
            return updateContent;
        }

        @f_2
        public final String getVersionName() {
            return versionName;
        }

        public final void setDownloadUrl(@f_2 String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public final void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public final void setUpdateContent(@f_2 String updateContent) {
            this.updateContent = updateContent;
        }

        public final void setVersionName(@f_2 String versionName) {
            this.versionName = versionName;
        }
    }

}
