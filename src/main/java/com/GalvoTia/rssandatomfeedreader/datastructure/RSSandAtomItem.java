/*
 * compare and key both identify a source by name + home_url + group. Two entries that differ only
 * in rss_url, country or the custom flag therefore count as the same favourite.
 */
package com.GalvoTia.rssandatomfeedreader.datastructure;

/**
 * One news source: a predefined entry from a country file or a custom one the user added. Gson
 * reads and writes it by these field names.
 */
public class RSSandAtomItem {
    public String name;
    public String home_url;
    public String rss_url;
    public String group;
    public String country;
    public String countryPackageName;
    /**
     * name + home_url + group, the same key as the favourites hash list.
     */
    public String key;
    public boolean custom;
    public boolean isPage;

    /**
     * True when other names the same source: same name, home URL and group.
     */
    public boolean compare(RSSandAtomItem other) {
        // A null field joins as the text "null", so two items that both lack a group can still
        // match.
        return other != null && (name + home_url + group).equals(other.name + other.home_url + other.group);
    }
}
