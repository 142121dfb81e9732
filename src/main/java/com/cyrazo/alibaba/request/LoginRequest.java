/*
 * Gson body for sign-in; the password is sent as typed, while the login screen trims the phone
 * first.
 */
package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("phone")
    private final String phone;

    @SerializedName("password")
    private final String password;

    public LoginRequest(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }
}
