package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;

import com.hjq.http.config.IRequestApi;

/**
 * Carries no fields. The path from getApi alone identifies the request.
 */
public final class FontApi implements IRequestApi {
    @Override
    @NotNull
    public String getApi() {
        return "MHT/selTempFontAll";
    }
}
