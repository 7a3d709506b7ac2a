/*
 * The constructor splits each array entry and keeps entries in array order, so list positions
 * match the array. getAllLanguages returns the live list itself. getLanguageName searches it from
 * the start and stops at the first code that matches.
 */
package com.GalvoTia.rssandatomfeedreader.languages;

import android.content.Context;

import com.GalvoTia.rssandatomfeedreader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages offered for reading aloud, from the speak_languages array ("name|language|country"
 * each). The default speech selection, spinner_select 11, is English (United States).
 */
public class SpeakLanguages {
    private final List<TranslatorCustom> languages = new ArrayList<>();

    public SpeakLanguages(Context context) {
        for (String entry : context.getResources().getStringArray(R.array.speak_languages)) {
            // The pipe is escaped because split takes a regex. An entry with fewer than three
            // parts throws ArrayIndexOutOfBoundsException while the list is built.
            String[] parts = entry.split("\\|");
            languages.add(new TranslatorCustom(parts[0], parts[1], parts[2]));
        }
    }

    public List<TranslatorCustom> getAllLanguages() {
        return languages;
    }

    /**
     * The name of the first entry with this language code, or the code itself when none has it.
     */
    public String getLanguageName(String lang) {
        for (TranslatorCustom language : languages) {
            if (language.getLang().equals(lang)) {
                return language.getName();
            }
        }
        return lang;
    }
}
