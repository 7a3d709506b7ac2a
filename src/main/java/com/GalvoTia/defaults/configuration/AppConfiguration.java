/*
 * Gson fills these public fields by matching JSON keys to field names. A key missing from the JSON
 * leaves its field at the Java default (false, 0 or null), and keys with no matching field are
 * ignored.
 */
package com.GalvoTia.defaults.configuration;

/**
 * Gson target for the app configuration; Utils.parseConfiguration fills it and mirrors it into the
 * preferences.
 */
public class AppConfiguration {
    /**
     * Renaming a field silently stops Gson from reading its JSON key.
     */
    public boolean admob;
    public long cache;
    public String version;
    public String http;
    public String domain;
    public boolean show_translation;
    public long bit_show_count;
    public String update;
    public String insertcode;
    public String mail;
    public boolean subscription;
    public long inter;
    public String admobtype;
    public boolean serverupdate;
    public String s_text;
    public boolean s_enable;
    public String translator;
    public long showlinks;
    public boolean yotube;
    public boolean forceupdate;
    public String translatorsites;
    public boolean nativeshow;
    public String nativeseq;
    public long nativeshowcount;
    public boolean nativeshow_apps;
    /**
     * Read as a string; the tests set it to "1", which puts the native ad at row index 1 of the
     * apps list.
     */
    public String nativeseq_apps;
    public boolean openappadshow;
    public boolean showpageadmob;
    public long showpageadmob_count;
}
