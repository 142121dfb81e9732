/*
 * Gson body for a profile edit with name, phone and address; the constructor stores each value as
 * given, with no trimming or null checks.
 */
package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

public class ProfileUpdateRequest {
    @SerializedName("name")
    private final String name;

    @SerializedName("phone")
    private final String phone;

    @SerializedName("address")
    private final String address;

    public ProfileUpdateRequest(String name, String phone, String address) {
        this.name = name;
        this.phone = phone;
        this.address = address;
    }
}
