/*
 * Collects the fields for a password request and picks one of two paths from them. setPhoneOrEmail
 * routes the contact value into either phoneNumber or email. getApi later reads phoneNumber to
 * choose the path, so the contact value should be set before the path is read.
 */
package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.RegexUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class PasswordApi implements IRequestApi {

    @Nullable
    private String phoneNumber;

    @Nullable
    private String verificationCode;

    @Nullable
    private String newPassword;

    @Nullable
    private String email;

    @NotNull
    public final PasswordApi setVerificationCode(@Nullable String verificationCode) {
        this.verificationCode = verificationCode;
        return this;
    }

    @NotNull
    public final PasswordApi setNewPassword(@Nullable String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    /**
     * The input goes to phoneNumber when RegexUtils.isMobileSimple accepts it, otherwise to email. The other field is
     * cleared, so at most one is non-null.
     */
    @NotNull
    public final PasswordApi setPhoneOrEmail(@Nullable String phoneOrEmail) {
        if (RegexUtils.isMobileSimple(phoneOrEmail)) {
            this.phoneNumber = phoneOrEmail;
            this.email = null;
        } else {
            this.phoneNumber = null;
            this.email = phoneOrEmail;
        }
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        // Example: a value accepted as a mobile number leaves phoneNumber set and gives
        // MHT/forgetPassword. Any other value, and also a fresh instance with nothing set, gives
        // MHT/resetPassword.
        return this.phoneNumber != null
                ? "MHT/forgetPassword"
                : "MHT/resetPassword";
    }
}
