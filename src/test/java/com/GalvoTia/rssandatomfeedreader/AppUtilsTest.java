/*
 * Checks AppUtils helpers. Favourites must survive writeFavs followed by loadFavs and fill
 * hashlist by each item's own key. Language codes, including region-tagged ones, must map to
 * names. Base64 text must decode with an empty-string fallback. weblinks.enc must be parsed into
 * name and url pairs, with null when the file is absent or its JSON is broken.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.GalvoTia.rssandatomfeedreader.weblinks.WebLinksObject;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class AppUtilsTest extends AppTestBase {

    private static RSSandAtomItem item(String name, String home, String group) {
        RSSandAtomItem item = new RSSandAtomItem();
        item.name = name;
        item.home_url = home;
        item.rss_url = home + "/rss";
        item.group = group;
        item.key = name + home + group;
        item.custom = true;
        return item;
    }

    @Test
    public void favouritesAreWrittenReadBackAndKeyedByTheirOwnKeys() {
        // A fresh bucket holds no favourites.
        assertTrue(AppUtils.loadFavs().isEmpty());
        APPStaticContext.list = new ArrayList<>(Arrays.asList(item("BBC", "http://bbc.test", "World"),
                item("Tech", "http://tech.test", "Science")));
        // A predefined source keeps the key of its data group when its group is shown localized.
        APPStaticContext.list.get(1).group = "Sciences";
        AppUtils.writeFavs(APPStaticContext.list);
        // The Tech entry keeps the key ending in "Science" even though its group now reads
        // "Sciences", which shows that hashlist is keyed by key and not rebuilt from group.
        assertEquals(new HashSet<>(Arrays.asList("BBChttp://bbc.testWorld", "Techhttp://tech.testScience")),
                APPStaticContext.hashlist.keySet());

        ArrayList<RSSandAtomItem> loaded = AppUtils.loadFavs();
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(0).compare(APPStaticContext.list.get(0)));
        // Besides the full compare of the first item, the derived rss_url and the custom flag of
        // the second item survive the round trip.
        assertEquals("http://tech.test/rss", loaded.get(1).rss_url);
        assertTrue(loaded.get(1).custom);
    }

    @Test
    public void translationLanguageAndBase64TextFallBackToEmpty() {
        assertEquals("German", AppUtils.findTranslationLanguage("de", context));
        assertEquals("Chinese", AppUtils.findTranslationLanguage("zh-CN", context));
        // An unknown code gives the empty string, not null.
        assertEquals("", AppUtils.findTranslationLanguage("xx", context));
        // Non-ASCII text survives the round trip, so the decoded bytes are read as UTF-8.
        assertEquals("Grüße aus Köln", AppUtils.getBase64String(coded("Grüße aus Köln")));
        assertEquals("", AppUtils.getBase64String("@@not base64@@"));
    }

    @Test
    public void webLinksFileIsReadWhenPresentAndValid() throws Exception {
        // With no weblinks.enc in the files folder, the result is null.
        assertNull(AppUtils.parseWebLinks());
        File file = new File(context.getFilesDir(), "weblinks.enc");
        writeFile(file, coded("[{\"name\":\"Docs\",\"url\":\"http://docs.test\"},{\"name\":\"Blog\",\"url\":\"http://blog.test\"}]"));
        WebLinksObject[] links = AppUtils.parseWebLinks();
        assertEquals(Arrays.asList("Docs", "http://docs.test", "Blog", "http://blog.test"),
                Arrays.asList(links[0].name, links[0].url, links[1].name, links[1].url));
        // Truncated JSON gives null rather than a thrown exception.
        writeFile(file, coded("{\"name\":"));
        assertNull(AppUtils.parseWebLinks());
    }

    static String coded(String text) {
        // Base64.DEFAULT adds line breaks, and the result is passed to the code under test
        // unchanged.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
