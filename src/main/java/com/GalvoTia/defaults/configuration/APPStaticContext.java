/*
 * Holds process-wide mutable state in public static fields that any class reads and writes
 * directly. MainActivity sets AppContext first thing in onCreate, and the favourites list and its
 * key map are kept side by side.
 */
package com.GalvoTia.defaults.configuration;

import android.content.Context;

import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared by the whole app: the application context, the favourites and their key set, the
 * configuration and an optional connector that a host app hands in.
 */
public class APPStaticContext {
    public static Context AppContext;
    /**
     * Every favourite in this list should have its key in hashlist, so that lookups by key agree
     * with the list.
     */
    public static ArrayList<RSSandAtomItem> list = new ArrayList<>();
    /**
     * Keys are name + home_url + group of each favourite, see AppUtils.createHashMapList.
     */
    public static HashMap<String, Boolean> hashlist = new HashMap<>();
    /**
     * Null until something assigns it; nothing here creates a default.
     */
    public static AppConfiguration appConfiguration;
    public static Connector connector;

    /**
     * Told about a search result before its page opens.
     */
    public interface Connector {
        void sendAction(String title, String url, String content, String desc, String image);
    }
}
