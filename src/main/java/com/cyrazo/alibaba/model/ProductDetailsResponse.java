/*
 * Gson maps the single-product reply: a success flag, then ProductDetails with text fields, a
 * gallery and specification groups. Price is decimal text, like the product list's. Each
 * GalleryImage wraps one image URL. Each SpecificationItem is a group of SpecificationValueItem
 * choices, each choice with its own id and display value. Nothing here sets fields; any key the
 * JSON leaves out stays null, 0 or false.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductDetailsResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private ProductDetails data;

    public boolean isStatus() {
        return status;
    }

    public ProductDetails getData() {
        return data;
    }

    public static class ProductDetails {
        @SerializedName("name")
        private String name;

        /**
         * Decimal text as sent, so it must be parsed before any arithmetic.
         */
        @SerializedName("price")
        private String price;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("unit_name")
        private String unitName;

        @SerializedName("category_name")
        private String categoryName;

        @SerializedName("short_description")
        private String shortDescription;

        @SerializedName("long_description")
        private String longDescription;

        /**
         * Null when the product has no video or the key is absent. Callers decide whether to show
         * a player from that.
         */
        @SerializedName("video_file_url")
        private String videoFileUrl;

        /**
         * A list of one-field wrappers rather than plain strings, matching JSON objects that hold
         * "image_url". It is null when the key is absent.
         */
        @SerializedName("images")
        private List<GalleryImage> images;

        /**
         * Null when the key is absent, which callers should treat like a product with no choices.
         */
        @SerializedName("specifications")
        private List<SpecificationItem> specifications;

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUnitName() {
            return unitName;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getLongDescription() {
            return longDescription;
        }

        public String getVideoFileUrl() {
            return videoFileUrl;
        }

        public List<GalleryImage> getImages() {
            return images;
        }

        public List<SpecificationItem> getSpecifications() {
            return specifications;
        }
    }

    public static class GalleryImage {
        @SerializedName("image_url")
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * One specification group (for example a size or a colour) and the values it offers.
     */
    public static class SpecificationItem {
        /**
         * Identifies the group itself, separately from the ids of its values.
         */
        @SerializedName("id")
        private long id;

        @SerializedName("name")
        private String name;

        @SerializedName("values")
        private List<SpecificationValueItem> values;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<SpecificationValueItem> getValues() {
            return values;
        }
    }

    public static class SpecificationValueItem {
        /**
         * Each value has its own id, separate from its group's id, so the two id kinds must not be
         * mixed.
         */
        @SerializedName("id")
        private long id;

        @SerializedName("value")
        private String value;

        public long getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }
}
