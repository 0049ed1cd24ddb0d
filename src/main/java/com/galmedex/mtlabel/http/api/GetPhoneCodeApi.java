/*
 * Holds a phone number and a string flag for the request path; only the phone setter chains.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class GetPhoneCodeApi implements IRequestApi {

    @Nullable
    private String phoneNumber;

    @NotNull
    private String isJudgeRegister = "2";

    @NotNull
    public final GetPhoneCodeApi setPhoneNumber(@Nullable String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * true gives "2", which matches the initial value, and false gives "1"; the flag is kept as a
     * string.
     */
    public final void setIsJudgeRegister(boolean judgeRegister) {
        this.isJudgeRegister = judgeRegister ? "2" : "1";
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/sendMsg";
    }

}
