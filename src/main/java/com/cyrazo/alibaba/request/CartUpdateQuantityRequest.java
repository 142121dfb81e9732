package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

/**
 * Gson leaves a null spec key out of the body, so the one-argument form targets the plain line of
 * the product.
 */
public class CartUpdateQuantityRequest {
    /**
     * Sent as given. Nothing here rejects zero or a negative quantity.
     */
    @SerializedName("quantity")
    private final int quantity;

    /**
     * Names which specification line of the product to change.
     */
    @SerializedName("spec_key")
    private final String specKey;

    public CartUpdateQuantityRequest(int quantity) {
        this(quantity, null);
    }

    public CartUpdateQuantityRequest(int quantity, String specKey) {
        this.quantity = quantity;
        this.specKey = specKey;
    }
}
