/*
 * Supplies the API base URL from the shop.api.base_url system property, falling back to a built-in
 * default when the value is blank.
 */
package com.cyrazo.alibaba.data.remote;

public final class ApiConstants {

    public static final String BASE_URL = ensureTrailingSlash(System.getProperty("shop.api.base_url", "https://shop.example/api/"));

    private ApiConstants() {}

    private static String ensureTrailingSlash(String baseUrl) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return "https://shop.example/api/";
        }
        String url = baseUrl.trim();
        // Appends a slash only when one is missing.
        return url.endsWith("/") ? url : url + "/";
    }
}
