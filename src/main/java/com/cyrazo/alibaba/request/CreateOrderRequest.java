package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

/**
 * The order is built on the server from the customer's current cart, so only the notes travel.
 */
public class CreateOrderRequest {
    @SerializedName("notes")
    private final String notes;

    /**
     * A null note drops the key from the body under Gson defaults.
     */
    public CreateOrderRequest(String notes) {
        this.notes = notes;
    }
}
