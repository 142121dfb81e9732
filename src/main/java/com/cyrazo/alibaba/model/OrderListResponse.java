/*
 * Gson maps the order-history reply: a success flag and a flat list of OrderSummary rows. Each row
 * carries only an item count and a text total, not the lines themselves, so showing the items
 * takes the order-details reply. Missing keys leave null, 0 or false.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderListResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<OrderSummary> data;

    public boolean isStatus() {
        return status;
    }

    public List<OrderSummary> getData() {
        return data;
    }

    public static class OrderSummary {
        @SerializedName("id")
        private long id;

        @SerializedName("status")
        private String status;

        @SerializedName("created_at")
        private String createdAt;

        /**
         * A count sent by the server, with no item list behind it in this reply.
         */
        @SerializedName("items_count")
        private int itemsCount;

        @SerializedName("total")
        private String total;

        public long getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public int getItemsCount() {
            return itemsCount;
        }

        public String getTotal() {
            return total;
        }
    }
}
