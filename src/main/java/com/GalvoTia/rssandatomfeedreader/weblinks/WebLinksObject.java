/*
 * Fields match the JSON keys; absent keys leave them null.
 */
package com.GalvoTia.rssandatomfeedreader.weblinks;

/**
 * Gson target for one entry of the web links file: a name and its address.
 */
public class WebLinksObject {
    public String name;
    public String url;
}
