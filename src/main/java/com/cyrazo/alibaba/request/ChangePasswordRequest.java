package com.cyrazo.alibaba.request;

import com.google.gson.annotations.SerializedName;

/**
 * The confirmation key follows Laravel's "confirmed" rule, which looks for the field name with
 * "_confirmation" appended.
 */
public class ChangePasswordRequest {
    @SerializedName("current_password")
    private final String currentPassword;

    @SerializedName("new_password")
    private final String newPassword;

    @SerializedName("new_password_confirmation")
    private final String newPasswordConfirmation;

    /**
     * All three values go out untrimmed. Comparing the new password with its confirmation is left
     * to the caller and to the "confirmed" rule.
     */
    public ChangePasswordRequest(String currentPassword, String newPassword, String newPasswordConfirmation) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.newPasswordConfirmation = newPasswordConfirmation;
    }
}
