package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.y0_2;
import com.galmedex.mtlabel.manager.LocationManager;

import g5.f_2;

import r2.e_2;

public final class RegisterApi implements e_2 {

    @g5.e_2
    private final String clientType = "android";

    @f_2
    private String phoneNumber;

    @f_2
    private String verificationCode;

    @f_2
    private String password;

    @f_2
    private String registerCode;

    @f_2
    private String email;

    @g5.e_2
    private final String userPlace;

    @g5.e_2
    public final RegisterApi setVerificationCode(@f_2 String verificationCode) {
        this.verificationCode = verificationCode;
        return this;
    }

    @g5.e_2
    public final RegisterApi setPassword(@f_2 String password) {
        this.password = password;
        return this;
    }

    /**
     * Same routing as in PasswordApi: the input becomes either phoneNumber or email, and the other
     * field is cleared.
     */
    @g5.e_2
    public final RegisterApi setPhoneOrEmail(@f_2 String phone) {
        if (y0_2.r(phone)) {
            this.phoneNumber = phone;
            this.email = null;
        } else {
            this.phoneNumber = null;
            this.email = phone;
        }
        return this;
    }

    @g5.e_2
    public final RegisterApi setRegisterCode(@f_2 String registerCode) {
        this.registerCode = registerCode;
        return this;
    }

    @Override
    @g5.e_2
    public String f() {
        // A phone number selects addChinaUser. An email, or no contact at all, selects
        // addForeignUser.
        return this.phoneNumber != null
                ? "MHT/addChinaUser"
                : "MHT/addForeignUser";
    }

    /**
     * The city comes from LocationManager. Only when that is null is the IPAddressApi city used.
     * The value is captured once here.
     */
    public RegisterApi() {
        String cityName = LocationManager.Companion.getInstance().getCityName();
        if (cityName == null) {
            cityName = IPAddressApi.Companion.getCityName();
        }
        this.userPlace = cityName;
    }
}
