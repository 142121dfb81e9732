package com.cyrazo.alibaba.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the endpoints that return no data. The screens read only the status flag; a failure's
 * message is taken from the error body by ApiErrorParser.
 */
public class ApiMessageResponse {
    /**
     * A body without "status" leaves this false.
     */
    @SerializedName("status")
    private boolean status;

    public boolean isStatus() {
        return status;
    }
}
