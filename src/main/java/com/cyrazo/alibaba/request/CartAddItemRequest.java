package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson leaves a null specification list out of the body, so the two-argument form adds the product
 * without specifications.
 */
public class CartAddItemRequest {
    @SerializedName("product_id")
    private final long productId;

    @SerializedName("quantity")
    private final int quantity;

    @SerializedName("specifications")
    private final List<SpecificationRequest> specifications;

    public CartAddItemRequest(long productId, int quantity) {
        this(productId, quantity, null);
    }

    /**
     * The list is stored as given, not copied, so changes made to it before the body is written
     * show up in the request.
     */
    public CartAddItemRequest(long productId, int quantity, List<SpecificationRequest> specifications) {
        this.productId = productId;
        this.quantity = quantity;
        this.specifications = specifications;
    }

    /**
     * One ticked specification value and how many of the product are wanted with it.
     */
    public static class SpecificationRequest {
        /**
         * The ids and the quantity go out as given. Nothing here checks that the value belongs to
         * the specification or that the quantity is positive.
         */
        @SerializedName("specification_id")
        private final long specificationId;

        @SerializedName("value_id")
        private final long valueId;

        @SerializedName("quantity")
        private final int quantity;

        public SpecificationRequest(long specificationId, long valueId, int quantity) {
            this.specificationId = specificationId;
            this.valueId = valueId;
            this.quantity = quantity;
        }
    }
}
