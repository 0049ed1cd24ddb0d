package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.y0_2;

import g5.f_2;

import r2.e_2;

public final class PasswordApi implements e_2 {

    @f_2
    private String phoneNumber;

    @f_2
    private String verificationCode;

    @f_2
    private String newPassword;

    @f_2
    private String email;

    @g5.e_2
    public final PasswordApi setVerificationCode(@f_2 String verificationCode) {
        this.verificationCode = verificationCode;
        return this;
    }

    @g5.e_2
    public final PasswordApi setNewPassword(@f_2 String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    /**
     * The input goes to phoneNumber when y0_2.r accepts it, otherwise to email. The other field is
     * cleared, so at most one is non-null.
     */
    @g5.e_2
    public final PasswordApi setPhoneOrEmail(@f_2 String phone) {
        if (y0_2.r(phone)) {
            this.phoneNumber = phone;
            this.email = null;
        } else {
            this.phoneNumber = null;
            this.email = phone;
        }
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        // The path depends on which field is set. If setPhoneOrEmail was never called, phoneNumber
        // is null and resetPassword is used.
        return this.phoneNumber != null
                ? "MHT/forgetPassword"
                : "MHT/resetPassword";
    }
}
