package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

/**
 * Request for dealer show content. Only the path from f identifies it.
 */
public final class DealerShowApi implements e_2 {

    @Override
    @g5.e_2
    public String f() {
        return "MHT/getDealerShowContent";
    }

    /**
     * Response holder. Every field is a wrapper type or String, so a field missing from the
     * response stays null rather than 0.
     */
    public static final class Bean {

        @f_2
        private Long dealerId;
        @f_2
        private String firstOpenWelContent;
        @f_2
        private Long id;
        @f_2
        private String showIcon;
        @f_2
        private String showName;
        @f_2
        private String showWelImageUrl;
        /**
         * state is an Integer, so callers must null-check it before unboxing. The same applies to
         * id and dealerId.
         */
        @f_2
        private Integer state;
        @f_2
        private String userNumber;

        @f_2
        public final Long getDealerId() {
            return dealerId;
        }

        @f_2
        public final String getFirstOpenWelContent() {
            return firstOpenWelContent;
        }

        @f_2
        public final Long getId() {
            return id;
        }

        @f_2
        public final String getShowIcon() {
            return showIcon;
        }

        @f_2
        public final String getShowName() {
            return showName;
        }

        @f_2
        public final String getShowWelImageUrl() {
            return showWelImageUrl;
        }

        @f_2
        public final Integer getState() {
            return state;
        }

        @f_2
        public final String getUserNumber() {
            return userNumber;
        }

        public final void setDealerId(@f_2 Long dealerId) {
            this.dealerId = dealerId;
        }

        public final void setFirstOpenWelContent(@f_2 String firstOpenWelContent) {
            this.firstOpenWelContent = firstOpenWelContent;
        }

        public final void setId(@f_2 Long id) {
            this.id = id;
        }

        public final void setShowIcon(@f_2 String showIcon) {
            this.showIcon = showIcon;
        }

        public final void setShowName(@f_2 String showName) {
            this.showName = showName;
        }

        public final void setShowWelImageUrl(@f_2 String showWelImageUrl) {
            this.showWelImageUrl = showWelImageUrl;
        }

        public final void setState(@f_2 Integer state) {
            this.state = state;
        }

        public final void setUserNumber(@f_2 String userNumber) {
            this.userNumber = userNumber;
        }
    }
}
