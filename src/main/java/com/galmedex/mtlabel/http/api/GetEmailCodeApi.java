/*
 * Holds an email, fixed client fields and a purpose code for the request path.
 */
package com.galmedex.mtlabel.http.api;

import com.galmedex.mtlabel.config.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class GetEmailCodeApi implements IRequestApi {

    @Nullable
    private String email;

    private final int client = 1;

    /**
     * Taken from AppConfig once, as the instance is built.
     */
    @NotNull
    private final String clientVersion = AppConfig.INSTANCE.getVersionName();

    private int sendCodePurpose = 1;

    @NotNull
    public final GetEmailCodeApi setEmail(@Nullable String email) {
        this.email = email;
        return this;
    }

    /**
     * true gives 1, which is also the default, and false gives 2. This setter returns void, so it
     * cannot be chained.
     */
    public final void setSendCodePurpose(boolean register) {
        this.sendCodePurpose = register ? 1 : 2;
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/sendEmailMsg";
    }

}
