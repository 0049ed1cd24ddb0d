/*
 * Gathers sign-up fields, a fixed client type and a place name that is fixed at construction, then
 * chooses between two paths. setPhoneOrEmail decides which of phoneNumber and email is filled.
 * getApi reads phoneNumber to pick the path, so the contact value must be set before the path is
 * read.
 */
package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.RegexUtils;
import com.galmedex.mtlabel.manager.LocationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.hjq.http.config.IRequestApi;

public final class RegisterApi implements IRequestApi {

    @NotNull
    private final String clientType = "android";

    @Nullable
    private String phoneNumber;

    @Nullable
    private String verificationCode;

    @Nullable
    private String password;

    @Nullable
    private String registerCode;

    @Nullable
    private String email;

    @NotNull
    private final String userPlace;

    @NotNull
    public final RegisterApi setVerificationCode(@Nullable String verificationCode) {
        this.verificationCode = verificationCode;
        return this;
    }

    @NotNull
    public final RegisterApi setPassword(@Nullable String password) {
        this.password = password;
        return this;
    }

    /**
     * Same split as the other contact setters: a value that RegexUtils.isMobileSimple accepts goes
     * to phoneNumber, anything else goes to email, and the other field is cleared.
     */
    @NotNull
    public final RegisterApi setPhoneOrEmail(@Nullable String phoneOrEmail) {
        if (RegexUtils.isMobileSimple(phoneOrEmail)) {
            this.phoneNumber = phoneOrEmail;
            this.email = null;
        } else {
            this.phoneNumber = null;
            this.email = phoneOrEmail;
        }
        return this;
    }

    @NotNull
    public final RegisterApi setRegisterCode(@Nullable String registerCode) {
        this.registerCode = registerCode;
        return this;
    }

    @Override
    @NotNull
    public String getApi() {
        // A fresh instance, with phoneNumber still null, gets MHT/addForeignUser.
        return this.phoneNumber != null
                ? "MHT/addChinaUser"
                : "MHT/addForeignUser";
    }

    public RegisterApi() {
        // The city from LocationManager is used first; IPAddressApi's city is asked for only when
        // that one is null.
        String cityName = LocationManager.Companion.getInstance().getCityName();
        if (cityName == null) {
            cityName = IPAddressApi.Companion.getCityName();
        }
        this.userPlace = cityName;
    }
}
