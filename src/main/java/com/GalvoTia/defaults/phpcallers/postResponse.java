/*
 * Gson model for a reply whose only field is the string "response"; the field stays null when the
 * key is missing.
 */
package com.GalvoTia.defaults.phpcallers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class postResponse {
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Expose
    @SerializedName("response")
    private String response;
}
