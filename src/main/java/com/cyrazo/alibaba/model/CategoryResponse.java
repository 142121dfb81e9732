package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The endpoint returns every category flat; the tree is rebuilt on the client from the parent ids.
 */
public class CategoryResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<CategoryItem> data;

    public boolean isStatus() {
        return status;
    }

    public List<CategoryItem> getData() {
        return data;
    }

    public static class CategoryItem {
        /**
         * This is the value that children's parent_id points to when the tree is rebuilt.
         */
        @SerializedName("id")
        private long id;

        /**
         * Boxed so that a root category, sent with a null parent, stays null.
         */
        @SerializedName("parent_id")
        private Long parentId;

        @SerializedName("name")
        private String name;

        @SerializedName("icon_url")
        private String iconUrl;

        @SerializedName("banner_url")
        private String bannerUrl;

        /**
         * If the field is absent this stays false, and the category reads as inactive.
         */
        @SerializedName("is_active")
        private boolean active;

        /**
         * This is 0 when absent, so such categories share the same order value.
         */
        @SerializedName("sort_order")
        private int sortOrder;

        public long getId() {
            return id;
        }

        /**
         * This is null for a root. Check for null before unboxing, and compare ids with equals
         * rather than ==.
         */
        public Long getParentId() {
            return parentId;
        }

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public boolean isActive() {
            return active;
        }

        public int getSortOrder() {
            return sortOrder;
        }
    }
}
