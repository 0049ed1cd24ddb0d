/*
 * Holds two optional strings, tempType and tempId, alongside a fixed request path. Both setters
 * return the same instance so calls can be chained, and either value may stay null.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class DeleteUserTemplateApi implements IRequestApi {

    @Nullable
    private String tempType;

    @Nullable
    private String tempId;

    @NotNull
    public final DeleteUserTemplateApi setTempType(@Nullable String tempType) {
        this.tempType = tempType;
        return this;
    }

    @NotNull
    public final DeleteUserTemplateApi setTempId(@Nullable String tempId) {
        this.tempId = tempId;
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/deleteUserTemplate";
    }
}
