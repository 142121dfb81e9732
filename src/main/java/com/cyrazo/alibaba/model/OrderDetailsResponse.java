/*
 * Gson maps the order-details reply with reflection: an outer success flag, then an OrderDetails
 * object holding customer fields, money totals and OrderItem lines. Money fields are Strings,
 * unlike the cart's doubles, so the server's decimal text comes through unrounded. Dates are kept
 * as raw strings and are not parsed here. OrderItem reuses CartResponse.SpecificationData, so the
 * chosen specifications of an order line have the same JSON shape as a cart line's. Keys missing
 * from the JSON leave null, 0 or false in place.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of order details, of the invoice and of placing an order. Money comes as the server's
 * decimal text, which the screens format.
 */
public class OrderDetailsResponse {
    /**
     * The boolean success flag of the reply. It shares the JSON key "status" with the textual
     * order status one level down.
     */
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private OrderDetails data;

    public boolean isStatus() {
        return status;
    }

    public OrderDetails getData() {
        return data;
    }

    public static class OrderDetails {
        @SerializedName("id")
        private long id;

        /**
         * The order's state as text. It lives at a different nesting level from the outer boolean,
         * so the two never clash.
         */
        @SerializedName("status")
        private String status;

        /**
         * The server's timestamp text, neither parsed nor checked here, so any format change
         * reaches the screens as is.
         */
        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("user_name")
        private String userName;

        @SerializedName("user_phone")
        private String userPhone;

        @SerializedName("user_address")
        private String userAddress;

        /**
         * Null when the key is absent or the JSON holds null, so display code must allow for no
         * notes.
         */
        @SerializedName("notes")
        private String notes;

        /**
         * Text rather than double, so a value such as "1500.00" keeps its trailing zeros until the
         * screen formats it.
         */
        @SerializedName("subtotal")
        private String subtotal;

        @SerializedName("total")
        private String total;

        @SerializedName("items")
        private List<OrderItem> items;

        public long getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserPhone() {
            return userPhone;
        }

        public String getUserAddress() {
            return userAddress;
        }

        public String getNotes() {
            return notes;
        }

        public String getSubtotal() {
            return subtotal;
        }

        public String getTotal() {
            return total;
        }

        public List<OrderItem> getItems() {
            return items;
        }
    }

    public static class OrderItem {
        @SerializedName("product_name")
        private String productName;

        @SerializedName("product_image_url")
        private String productImageUrl;

        @SerializedName("quantity")
        private int quantity;

        /**
         * Decimal text like the order totals. It has to be parsed before any arithmetic.
         */
        @SerializedName("unit_price")
        private String unitPrice;

        @SerializedName("line_total")
        private String lineTotal;

        /**
         * Shares its element type with cart lines, so a change to that class changes this mapping
         * too.
         */
        @SerializedName("specifications_data")
        private List<CartResponse.SpecificationData> specificationsData;

        public String getProductName() {
            return productName;
        }

        public String getProductImageUrl() {
            return productImageUrl;
        }

        public int getQuantity() {
            return quantity;
        }

        public String getUnitPrice() {
            return unitPrice;
        }

        public String getLineTotal() {
            return lineTotal;
        }

        public List<CartResponse.SpecificationData> getSpecificationsData() {
            return specificationsData;
        }
    }
}
