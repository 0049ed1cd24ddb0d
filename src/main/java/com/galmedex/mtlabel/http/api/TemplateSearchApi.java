package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

public final class TemplateSearchApi implements e_2 {

    @f_2
    private String keyword;

    @g5.e_2
    public final TemplateSearchApi setKeyword(@f_2 String keyword) {
        this.keyword = keyword;
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/searchTemplate";
    }

    /**
     * The response holder declares no fields.
     */
    public static final class Bean {

    }
}
