package com.galmedex.mtlabel.http.api;

import config.AppInfo;

import g5.f_2;

import r2.e_2;

public final class GetEmailCodeApi implements e_2 {

    @f_2
    private String email;

    private final int client = 1;

    @g5.e_2
    private final String clientVersion = AppInfo.INSTANCE.getVersionName();

    private int sendCodePurpose = 1;

    @g5.e_2
    public final GetEmailCodeApi setEmail(@f_2 String email) {
        this.email = email;
        return this;
    }

    /**
     * true gives purpose 1 and false gives 2. The default of 1 is the same as passing true.
     */
    public final void setSendCodePurpose(boolean register) {
        this.sendCodePurpose = register ? 1 : 2;
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/sendEmailMsg";
    }

}
