package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;

import com.hjq.http.config.IRequestApi;

/**
 * Carries no fields. Only the path from getApi identifies it.
 */
public final class TemplateLeftGetApi implements IRequestApi {

    @Override
    @NotNull
    public String getApi() {
        return "MHT/getUserTemplateJson";
    }
}
