package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.y0_2;

import g5.f_2;

import r2.e_2;

public final class VerifyCodeApi implements e_2 {

    @f_2
    private String phone;

    @f_2
    private String code;

    @f_2
    private String email;

    @g5.e_2
    public final VerifyCodeApi setCode(@f_2 String code) {
        this.code = code;
        return this;
    }

    /**
     * Despite its name, this setter may store an email. A value that y0_2.r accepts goes to phone,
     * anything else goes to email, and the unused field is cleared.
     */
    @g5.e_2
    public final VerifyCodeApi setPhone(@f_2 String phone) {
        if (y0_2.r(phone)) {
            this.phone = phone;
            this.email = null;
        } else {
            this.phone = null;
            this.email = phone;
        }
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/codeCheckout";
    }
}
