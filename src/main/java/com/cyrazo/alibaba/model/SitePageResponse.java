/*
 * Gson maps a content-page reply: a success flag and a page whose title and body are read as plain
 * strings. Missing keys leave null or false, so both texts can be null.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

public class SitePageResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private SitePageData data;

    public boolean isStatus() {
        return status;
    }

    public SitePageData getData() {
        return data;
    }

    /**
     * The content is HTML, which the page screen renders as styled text.
     */
    public static class SitePageData {
        @SerializedName("title")
        private String title;

        @SerializedName("content")
        private String content;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
