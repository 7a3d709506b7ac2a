/*
 * A plain holder with public fields and no behaviour; every string stays null and isPage stays
 * false until set.
 */
package com.GalvoTia.rssandatomfeedreader.datastructure;

/**
 * One entry of a loaded feed, with the source it came from.
 */
public class RssContentItem {
    public String title;
    public String url;
    public String desc;
    public String imagelink;
    public String date;
    public String group;
    public String source;
    public String home_url;
    public String source_rss_url;
    public boolean isPage;
}
