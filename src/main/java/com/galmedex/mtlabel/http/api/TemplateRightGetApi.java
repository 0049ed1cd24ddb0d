/*
 * Carries one optional tempIds string with a fixed request path; its setter returns the instance
 * so calls can be chained.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class TemplateRightGetApi implements IRequestApi {

    @Nullable
    private String tempIds;

    @NotNull
    public final TemplateRightGetApi setTempIds(@Nullable String tempIds) {
        this.tempIds = tempIds;
        return this;
    }
    @Override
    @NotNull
    public String getApi() {
        return "MHT/listTemp";
    }
}
