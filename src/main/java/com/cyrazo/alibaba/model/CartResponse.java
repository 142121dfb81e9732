/*
 * Gson fills these classes from a cart reply by reflection, with no setters. Each key left out of
 * the JSON keeps its Java default: false, 0, 0.0 or null. CartData holds the lines and the two
 * totals. Each CartItem carries its own list of SpecificationData. Money here arrives as JSON
 * numbers read into doubles, while the order and product replies keep money as text.
 * SpecificationData is also used by OrderDetailsResponse.OrderItem, so changing its fields changes
 * how both replies are read.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Every cart endpoint answers with the whole cart as it stands after the change.
 */
public class CartResponse {
    /**
     * Stays false when the key is missing, so a reply without it looks the same as a failed one.
     */
    @SerializedName("status")
    private boolean status;

    /**
     * Null when the reply has no "data" object, so callers must check it before reading items or
     * totals.
     */
    @SerializedName("data")
    private CartData data;

    public boolean isStatus() {
        return status;
    }

    public CartData getData() {
        return data;
    }

    /**
     * Both totals come from the server as they stand after the change, and nothing here adds up
     * the line totals.
     */
    public static class CartData {
        @SerializedName("items")
        private List<CartItem> items;

        @SerializedName("subtotal")
        private double subtotal;

        @SerializedName("total")
        private double total;

        public List<CartItem> getItems() {
            return items;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public double getTotal() {
            return total;
        }
    }

    /**
     * One cart line. The same product appears once per chosen set of specifications, told apart
     * by the spec key that the update and remove requests send back.
     */
    public static class CartItem {
        @SerializedName("product_id")
        private long productId;

        @SerializedName("name")
        private String name;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("price")
        private double price;

        @SerializedName("quantity")
        private int quantity;

        /**
         * An int that reads as 0 when the key is absent, so a zero here cannot be told apart from
         * a missing value.
         */
        @SerializedName("max_quantity")
        private int maxQuantity;

        /**
         * Taken as sent, not computed here from price and quantity; with price 2.5 and quantity 4,
         * this field holds whatever the server sent, not a local 10.0.
         */
        @SerializedName("line_total")
        private double lineTotal;

        /**
         * Kept as an opaque string that the client never parses. It must go back to the server
         * unchanged to match the same line.
         */
        @SerializedName("spec_key")
        private String specKey;

        /**
         * Null when the key is absent. An empty list and a missing one are different cases to
         * callers.
         */
        @SerializedName("specifications_data")
        private List<SpecificationData> specificationsData;

        public long getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public double getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getMaxQuantity() {
            return maxQuantity;
        }

        public double getLineTotal() {
            return lineTotal;
        }

        public String getSpecKey() {
            return specKey;
        }

        public List<SpecificationData> getSpecificationsData() {
            return specificationsData;
        }
    }

    /**
     * A chosen specification value with its quantity; order items carry the same shape.
     */
    public static class SpecificationData {
        @SerializedName("specification_name")
        private String specificationName;

        @SerializedName("value")
        private String value;

        /**
         * A quantity tied to this one chosen value, separate from the line's own quantity field.
         */
        @SerializedName("quantity")
        private int quantity;

        public String getSpecificationName() {
            return specificationName;
        }

        public String getValue() {
            return value;
        }

        public int getQuantity() {
            return quantity;
        }
    }
}
