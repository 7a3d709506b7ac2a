/*
 * Gson fills these public fields by their one-letter names; each stays null when its key is
 * absent.
 */
package com.GalvoTia.rssandatomfeedreader.searcher;

/**
 * One news search result as Gson reads it: p title, a page address, c content, d description,
 * i image address, t date.
 */
public class NewsSearchItem {
    public String p;
    public String a;
    public String c;
    public String d;
    public String i;
    public String t;
}
