/*
 * Carries one optional tempCate string with a fixed request path; its setter returns the instance
 * for chaining.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class UpdateTemplateApi implements IRequestApi {

    @Nullable
    private String tempCate;

    @NotNull
    public final UpdateTemplateApi setTempCate(@Nullable String tempCate) {
        this.tempCate = tempCate;
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/updateUserTempData";
    }
}
