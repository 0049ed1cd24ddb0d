/*
 * Holds a code and a contact value for a check request whose path never changes. setPhoneOrEmail
 * puts the contact into phone or email, so at most one of the two is set. Neither is set if that
 * setter is never called.
 */
package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.RegexUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class VerifyCodeApi implements IRequestApi {

    @Nullable
    private String phone;

    @Nullable
    private String code;

    @Nullable
    private String email;

    /**
     * This chains like setPhoneOrEmail, so both values can be set in one expression.
     */
    @NotNull
    public final VerifyCodeApi setCode(@Nullable String code) {
        this.code = code;
        return this;
    }

    /**
     * A value that RegexUtils.isMobileSimple accepts goes to phone, anything else goes to email, and the unused
     * field is cleared.
     */
    @NotNull
    public final VerifyCodeApi setPhoneOrEmail(@Nullable String phoneOrEmail) {
        if (RegexUtils.isMobileSimple(phoneOrEmail)) {
            this.phone = phoneOrEmail;
            this.email = null;
        } else {
            this.phone = null;
            this.email = phoneOrEmail;
        }
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        return "MHT/codeCheckout";
    }
}
