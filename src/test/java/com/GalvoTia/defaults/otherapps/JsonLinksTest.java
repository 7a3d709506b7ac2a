/*
 * jsonLinks reads Base64 text that holds JSON. parse turns an object's js array into one item
 * whose tags are that array. parseApps turns an array of objects into one item per entry that has
 * all of n, g, d and u. Both return false on input that is not Base64, is not complete JSON, or
 * has the wrong shape.
 */
package com.GalvoTia.defaults.otherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.GalvoTia.rssandatomfeedreader.AppTestBase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class JsonLinksTest extends AppTestBase {

    /**
     * Encodes the JSON as UTF-8 bytes and Base64-codes it with the DEFAULT flags.
     */
    private static InputStream coded(String json) {
        return new ByteArrayInputStream(Base64.encode(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    }

    @Test
    public void parseAddsOneItemOfTheJsTagsAndRejectsBadInput() {
        jsonLinks links = new jsonLinks();
        assertTrue(links.parse(coded("{\"js\":[\"news\",\"sport\"]}")));
        assertEquals(1, links.totalItem());
        assertEquals(Arrays.asList("news", "sport"), links.items.get(0).tags);
        // An object without js is rejected, as is cut-off JSON and text that is not Base64.
        assertFalse(links.parse(coded("{\"other\":[\"x\"]}")));
        assertFalse(links.parse(coded("{\"js\":")));
        assertFalse(links.parse(new ByteArrayInputStream("@@@".getBytes(StandardCharsets.UTF_8))));
        // The failed parses added nothing, so the one item from the first call is still the only
        // one.
        assertEquals(1, links.totalItem());
    }

    @Test
    public void parseAppsKeepsOnlyEntriesWithAllFourKeys() {
        jsonLinks links = new jsonLinks();
        assertTrue(links.parseApps(coded("[{\"n\":\"Reader\",\"g\":\"com.reader\",\"d\":\"Reads\",\"u\":\"apps/r.png\"},"
                + "{\"n\":\"NoIcon\",\"g\":\"com.noicon\",\"d\":\"x\"}]")));
        assertEquals(1, links.totalItem());
        jsonLinkItem app = links.items.get(0);
        // The keys n, g, d and u map to name, pack, desc and img, in that order.
        assertEquals(Arrays.asList("Reader", "com.reader", "Reads", "apps/r.png"),
                Arrays.asList(app.name, app.pack, app.desc, app.img));
        assertFalse(links.parseApps(coded("{\"n\":\"not an array\"}")));
        links.clearItems();
        assertEquals(0, links.totalItem());
    }
}
