/*
 * Gson body that carries one push device token under the key "token".
 */
package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

public class NotificationDeviceTokenRequest {
    @SerializedName("token")
    private final String token;

    public NotificationDeviceTokenRequest(String token) {
        this.token = token;
    }
}
