package com.cyrazo.alibaba.data.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Reads the message out of a failed reply's JSON body, as Laravel sends it: a top-level "message",
 * or for validation errors the first text under "errors".
 */
public final class ApiErrorParser {

    private ApiErrorParser() {}

    /**
     * The error body can be read only once, so this is called at most once per response. Any body
     * that is missing, not JSON or without a non-blank message gives the fallback.
     */
    public static String extractMessage(Response<?> response, String fallback) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return fallback;
        }
        try {
            // string() reads and closes the body. A second read would throw, and the catch below
            // would turn that into the fallback.
            JsonElement root = JsonParser.parseString(errorBody.string());
            if (!root.isJsonObject()) {
                return fallback;
            }
            JsonObject json = root.getAsJsonObject();
            // A non-blank top-level message wins over any field errors.
            String message = text(json.get("message"));
            if (message != null) {
                return message;
            }
            JsonElement errors = json.get("errors");
            if (errors != null && errors.isJsonObject()) {
                // Fields are tried in the JSON's own order, and the first with text wins:
                // {"errors":{"email":["Taken."]}} gives "Taken.".
                for (Map.Entry<String, JsonElement> entry : errors.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    // A field may hold an array or a single value. An empty array goes to
                    // text(value), which gives null, so the next field is tried.
                    String first = value.isJsonArray() && value.getAsJsonArray().size() > 0
                            ? text(value.getAsJsonArray().get(0))
                            : text(value);
                    if (first != null) {
                        return first;
                    }
                }
            }
        } catch (Exception ignored) {
            // Unreadable or malformed bodies fall through to the fallback.
        }
        return fallback;
    }

    private static String text(JsonElement element) {
        // Objects, arrays and JSON null all give null.
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        // Numbers and booleans come back as their text, so "errors":{"code":42} gives "42".
        String value = element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }
}
