package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

public final class TemplateRightGetApi implements e_2 {

    @f_2
    private String tempIds;

    /**
     * All ids go in one string. The setter returns this so calls can chain.
     */
    @g5.e_2
    public final TemplateRightGetApi setTempIds(@f_2 String tempIds) {
        this.tempIds = tempIds;
        return this;
    }
    @Override
    @g5.e_2
    public String f() {
        return "MHT/listTemp";
    }
}
