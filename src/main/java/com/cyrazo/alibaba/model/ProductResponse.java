/*
 * Gson maps the product-list reply: a success flag and a flat list of ProductItem rows with id,
 * name, text price and image URL. Missing keys leave null, 0 or false, so callers check both the
 * flag and the list.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<ProductItem> data;

    public boolean isStatus() {
        return status;
    }

    public List<ProductItem> getData() {
        return data;
    }

    /**
     * A short row of a listing. The fuller fields come in the product-details reply.
     */
    public static class ProductItem {
        @SerializedName("id")
        private long id;

        @SerializedName("name")
        private String name;

        /**
         * Kept as the server's text (a decimal string such as "1500.00"); the screens format it.
         */
        @SerializedName("price")
        private String price;

        @SerializedName("image_url")
        private String imageUrl;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
