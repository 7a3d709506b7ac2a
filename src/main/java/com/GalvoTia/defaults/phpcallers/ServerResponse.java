/*
 * Gson target for a reply with the two string fields "response" and "b"; a key absent from the
 * JSON leaves its field null.
 */
package com.GalvoTia.defaults.phpcallers;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {

    @SerializedName("response")
    String response;
    @SerializedName("b")
    String b;

    public String getB() {
        return b;
    }

    public String getResponse() {
        return response;
    }

    public void setB(String b) {
        this.b = b;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
