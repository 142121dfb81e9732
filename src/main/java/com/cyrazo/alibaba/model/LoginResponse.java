package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of both login and register: the bearer token for later requests and the customer it
 * belongs to.
 */
public class LoginResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private LoginData data;

    public boolean isStatus() {
        return status;
    }

    public LoginData getData() {
        return data;
    }

    public static class LoginData {
        /**
         * This is null when the reply carries no token, and then there is nothing to save.
         */
        @SerializedName("token")
        private String token;

        /**
         * The profile endpoint sends the same shape, so both replies use UserProfile.
         */
        @SerializedName("customer")
        private UserProfile customer;

        public String getToken() {
            return token;
        }

        public UserProfile getCustomer() {
            return customer;
        }
    }
}
