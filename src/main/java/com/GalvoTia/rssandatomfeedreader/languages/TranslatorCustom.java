/*
 * An immutable value: the three strings are set once in the constructor and only read after that.
 * SpeakLanguages builds one per array entry, and the adapter shows its name.
 */
package com.GalvoTia.rssandatomfeedreader.languages;

/**
 * A speech language: the name shown, the language code and the country code of its locale.
 */
public class TranslatorCustom {
    private final String name;
    private final String lang;
    private final String country;

    public TranslatorCustom(String name, String lang, String country) {
        this.name = name;
        this.lang = lang;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public String getCountry() {
        return country;
    }
}
