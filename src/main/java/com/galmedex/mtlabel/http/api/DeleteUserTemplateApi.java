package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

/**
 * Both ids are strings and stay null until set. The setters return this so calls can chain.
 */
public final class DeleteUserTemplateApi implements e_2 {

    @f_2
    private String tempType;

    @f_2
    private String tempId;

    @g5.e_2
    public final DeleteUserTemplateApi setTempType(@f_2 String tempType) {
        this.tempType = tempType;
        return this;
    }

    @g5.e_2
    public final DeleteUserTemplateApi setTempId(@f_2 String tempId) {
        this.tempId = tempId;
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/deleteUserTemplate";
    }
}
