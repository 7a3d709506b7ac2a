/*
 * SerializedName maps the server's one-letter JSON keys onto the fields, so the field names can
 * change but the keys cannot. Gson sets the package-private fields directly, and the getters only
 * read them.
 */
package com.GalvoTia.defaults.subscription;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one purchase status from the server: token, cancelled and refunded flags
 * (0 means no) and the expiry time in epoch milliseconds.
 */
public class PurchaseStatus {
    @SerializedName("t")
    String t;
    @SerializedName("c")
    int c;
    @SerializedName("r")
    int r;
    @SerializedName("e")
    long e;

    public String getT() {
        return t;
    }

    public int getC() {
        return c;
    }

    public int getR() {
        return r;
    }

    public long getE() {
        return e;
    }
}
