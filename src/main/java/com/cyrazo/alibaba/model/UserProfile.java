package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in customer, as the profile endpoints and the login reply send it.
 */
public class UserProfile {
    /**
     * Any field is null when the reply leaves its key out, so readers must check it before use.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("address")
    private String address;

    @SerializedName("image_url")
    private String imageUrl;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
