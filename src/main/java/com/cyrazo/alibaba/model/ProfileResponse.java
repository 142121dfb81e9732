/*
 * Wraps a customer profile in the same UserProfile type that the login reply carries.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private UserProfile data;

    public boolean isStatus() {
        return status;
    }

    public UserProfile getData() {
        return data;
    }
}
