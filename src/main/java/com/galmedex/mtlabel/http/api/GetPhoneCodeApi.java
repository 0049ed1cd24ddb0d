package com.galmedex.mtlabel.http.api;

import g5.f_2;

import r2.e_2;

public final class GetPhoneCodeApi implements e_2 {

    @f_2
    private String phoneNumber;

    @g5.e_2
    private String isJudgeRegister = "2";

    @g5.e_2
    public final GetPhoneCodeApi setPhoneNumber(@f_2 String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public final void setIsJudgeRegister(boolean judgeRegister) {
        // true gives "2" and false gives "1". The default "2" is the same as passing true.
        this.isJudgeRegister = judgeRegister ? "2" : "1";
    }

    @Override
    @g5.e_2
    public String f() {
        return "MHT/sendMsg";
    }

}
