// Replacement for earl (not served here): hands RSS and Atom parsing to Rome and copies the fields the app reads into Feed and Item.
package com.einmalfel.earl;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EarlParser {
    private EarlParser() {
    }

    // maxItems 0 means no limit. Throws when the input is not an RSS or Atom feed.
    public static Feed parseOrThrow(InputStream inputStream, int maxItems) throws Exception {
        SyndFeed syndFeed = new SyndFeedInput().build(new XmlReader(inputStream));
        List<Item> items = new ArrayList<>();
        for (SyndEntry entry : syndFeed.getEntries()) {
            if (maxItems > 0 && items.size() >= maxItems) {
                break;
            }
            items.add(new Item(entry.getTitle(), entry.getLink(), description(entry),
                    imageLink(entry), publicationDate(entry)));
        }
        return new Feed(items);
    }

    private static String description(SyndEntry entry) {
        SyndContent description = entry.getDescription();
        if (description != null) {
            return description.getValue();
        }
        List<SyndContent> contents = entry.getContents();
        if (!contents.isEmpty()) {
            return contents.get(0).getValue();
        }
        return null;
    }

    private static String imageLink(SyndEntry entry) {
        for (SyndEnclosure enclosure : entry.getEnclosures()) {
            if (enclosure.getType() != null && enclosure.getType().startsWith("image/")) {
                return enclosure.getUrl();
            }
        }
        return null;
    }

    private static Date publicationDate(SyndEntry entry) {
        return entry.getPublishedDate() != null ? entry.getPublishedDate() : entry.getUpdatedDate();
    }
}
