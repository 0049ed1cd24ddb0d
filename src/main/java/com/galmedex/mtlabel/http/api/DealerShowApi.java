/*
 * Pairs a fixed request path with Bean, the record type that goes with it. The outer class has no
 * fields, so every instance yields the same path string. Bean is a mutable holder of eight values,
 * each with a getter and a setter. Nothing links the values to each other or checks them.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

/**
 * Request for dealer show content. Only the path from getApi identifies it.
 */
public final class DealerShowApi implements IRequestApi {

    @Override
    @NotNull
    public String getApi() {
        return "MHT/getDealerShowContent";
    }

    /**
     * Every field has a reference type (Long, Integer or String), so an absent value stays null
     * instead of becoming zero. Callers must check for null before unboxing dealerId, id or state.
     */
    public static final class Bean {

        @Nullable
        private Long dealerId;
        @Nullable
        private String firstOpenWelContent;
        @Nullable
        private Long id;
        @Nullable
        private String showIcon;
        @Nullable
        private String showName;
        @Nullable
        private String showWelImageUrl;
        @Nullable
        private Integer state;
        @Nullable
        private String userNumber;

        /**
         * Getters return the stored reference as is, and setters overwrite it without validation,
         * so null is accepted everywhere.
         */
        @Nullable
        public final Long getDealerId() {
            return dealerId;
        }

        @Nullable
        public final String getFirstOpenWelContent() {
            return firstOpenWelContent;
        }

        @Nullable
        public final Long getId() {
            return id;
        }

        @Nullable
        public final String getShowIcon() {
            return showIcon;
        }

        @Nullable
        public final String getShowName() {
            return showName;
        }

        @Nullable
        public final String getShowWelImageUrl() {
            return showWelImageUrl;
        }

        @Nullable
        public final Integer getState() {
            return state;
        }

        @Nullable
        public final String getUserNumber() {
            return userNumber;
        }

        /**
         * These setters return nothing, unlike the chaining setters on the request classes, so
         * calls cannot be strung together.
         */
        public final void setDealerId(@Nullable Long dealerId) {
            this.dealerId = dealerId;
        }

        public final void setFirstOpenWelContent(@Nullable String firstOpenWelContent) {
            this.firstOpenWelContent = firstOpenWelContent;
        }

        public final void setId(@Nullable Long id) {
            this.id = id;
        }

        public final void setShowIcon(@Nullable String showIcon) {
            this.showIcon = showIcon;
        }

        public final void setShowName(@Nullable String showName) {
            this.showName = showName;
        }

        public final void setShowWelImageUrl(@Nullable String showWelImageUrl) {
            this.showWelImageUrl = showWelImageUrl;
        }

        public final void setState(@Nullable Integer state) {
            this.state = state;
        }

        public final void setUserNumber(@Nullable String userNumber) {
            this.userNumber = userNumber;
        }
    }
}
