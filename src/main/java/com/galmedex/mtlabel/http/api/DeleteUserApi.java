package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;

import com.hjq.http.config.IRequestApi;

/**
 * Request with no fields of its own. The path from getApi is all it carries.
 */
public final class DeleteUserApi implements IRequestApi {
    @Override
    @NotNull
    public String getApi() {
        return "MHT/deleteUser";
    }
}
