/*
 * Gson target for a search reply: "result" items plus a "response" string.
 */
package com.GalvoTia.rssandatomfeedreader.searcher;

import com.google.gson.annotations.SerializedName;

public class WebResponse {

    @SerializedName("result")
    public NewsSearchItem[] result;

    @SerializedName("response")
    public String response;
}
