/*
 * Carries one optional search keyword with a fixed request path, and its setter chains.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class TemplateSearchApi implements IRequestApi {

    @Nullable
    private String keyword;

    @NotNull
    public final TemplateSearchApi setKeyword(@Nullable String keyword) {
        this.keyword = keyword;
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/searchTemplate";
    }

    /**
     * Bean declares no fields or methods.
     */
    public static final class Bean {

    }
}
