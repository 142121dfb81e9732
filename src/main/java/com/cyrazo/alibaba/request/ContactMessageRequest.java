/*
 * Gson body for the contact form, with its five values sent under the annotated keys; the contact
 * screen passes an empty string, not null, for a blank phone.
 */
package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

public class ContactMessageRequest {
    @SerializedName("name")
    private final String name;

    @SerializedName("email")
    private final String email;

    @SerializedName("phone")
    private final String phone;

    @SerializedName("subject")
    private final String subject;

    @SerializedName("message")
    private final String message;

    public ContactMessageRequest(String name, String email, String phone, String subject, String message) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.subject = subject;
        this.message = message;
    }
}
