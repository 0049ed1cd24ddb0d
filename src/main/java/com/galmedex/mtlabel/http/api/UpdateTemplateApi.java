package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

public final class UpdateTemplateApi implements e_2 {

    @f_2
    private String tempCate;

    /**
     * The category stays null until set. The setter returns this for chaining.
     */
    @g5.e_2
    public final UpdateTemplateApi setTempCate(@f_2 String tempCate) {
        this.tempCate = tempCate;
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/updateUserTempData";
    }
}
