/*
 * Gson model of the slider reply: a status flag and a list of items, each carrying only an image
 * URL. A missing "status" reads as false and a missing "data" as null.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SliderResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<SliderItem> data;

    public boolean isStatus() {
        return status;
    }

    public List<SliderItem> getData() {
        return data;
    }

    public static class SliderItem {
        @SerializedName("image_url")
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
