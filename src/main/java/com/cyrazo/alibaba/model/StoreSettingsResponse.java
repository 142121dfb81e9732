/*
 * Gson model of the store settings reply: a status flag and one flat object of texts, each read
 * through its own getter. The contact screen joins the store phone with the two footer phones,
 * turns the WhatsApp number into a wa.me link when no footer WhatsApp link is set, and opens the
 * footer social links. A key the server omits leaves its field null, and the contact screen turns
 * each null into an empty string before use.
 */
package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

public class StoreSettingsResponse {
    /**
     * False when the key is absent; the contact screen then ignores the data and keeps its
     * placeholders.
     */
    @SerializedName("status")
    private boolean status;

    /**
     * Null when the key is absent, which the contact screen treats like a false status.
     */
    @SerializedName("data")
    private StoreSettingsData data;

    public boolean isStatus() {
        return status;
    }

    public StoreSettingsData getData() {
        return data;
    }

    /**
     * Every value is optional text that the store fills in from its dashboard; a blank one hides
     * the place that shows it.
     */
    public static class StoreSettingsData {
        /**
         * Kept exactly as sent, with no trimming; any null or blank handling falls to the caller.
         */
        @SerializedName("currency_symbol")
        private String currencySymbol;

        @SerializedName("phone")
        private String phone;

        /**
         * Plain number text, not a link; the contact screen keeps only its digits when it builds
         * the wa.me fallback.
         */
        @SerializedName("whatsapp")
        private String whatsapp;

        /**
         * The three home feature slots are numbered pairs of title and text, and each string is
         * independent of the others.
         */
        @SerializedName("home_feature_1_title")
        private String homeFeature1Title;

        @SerializedName("home_feature_1_text")
        private String homeFeature1Text;

        @SerializedName("home_feature_2_title")
        private String homeFeature2Title;

        @SerializedName("home_feature_2_text")
        private String homeFeature2Text;

        @SerializedName("home_feature_3_title")
        private String homeFeature3Title;

        @SerializedName("home_feature_3_text")
        private String homeFeature3Text;

        @SerializedName("footer_address")
        private String footerAddress;

        @SerializedName("footer_email")
        private String footerEmail;

        /**
         * A second phone next to the main one; the contact screen lists each distinct trimmed
         * value only once.
         */
        @SerializedName("footer_phone_1")
        private String footerPhone1;

        @SerializedName("footer_phone_2")
        private String footerPhone2;

        @SerializedName("footer_facebook_url")
        private String footerFacebookUrl;

        @SerializedName("footer_instagram_url")
        private String footerInstagramUrl;

        @SerializedName("footer_x_url")
        private String footerXUrl;

        @SerializedName("footer_youtube_url")
        private String footerYoutubeUrl;

        @SerializedName("footer_tiktok_url")
        private String footerTiktokUrl;

        /**
         * When non-blank, it wins over the link built from the whatsapp number.
         */
        @SerializedName("footer_whatsapp_url")
        private String footerWhatsappUrl;

        public String getCurrencySymbol() {
            return currencySymbol;
        }

        public String getPhone() {
            return phone;
        }

        public String getWhatsapp() {
            return whatsapp;
        }

        public String getHomeFeature1Title() {
            return homeFeature1Title;
        }

        public String getHomeFeature1Text() {
            return homeFeature1Text;
        }

        public String getHomeFeature2Title() {
            return homeFeature2Title;
        }

        public String getHomeFeature2Text() {
            return homeFeature2Text;
        }

        public String getHomeFeature3Title() {
            return homeFeature3Title;
        }

        public String getHomeFeature3Text() {
            return homeFeature3Text;
        }

        public String getFooterAddress() {
            return footerAddress;
        }

        public String getFooterEmail() {
            return footerEmail;
        }

        public String getFooterPhone1() {
            return footerPhone1;
        }

        public String getFooterPhone2() {
            return footerPhone2;
        }

        public String getFooterFacebookUrl() {
            return footerFacebookUrl;
        }

        public String getFooterInstagramUrl() {
            return footerInstagramUrl;
        }

        public String getFooterXUrl() {
            return footerXUrl;
        }

        public String getFooterYoutubeUrl() {
            return footerYoutubeUrl;
        }

        public String getFooterTiktokUrl() {
            return footerTiktokUrl;
        }

        public String getFooterWhatsappUrl() {
            return footerWhatsappUrl;
        }
    }
}
