// Replacement for earl (not served here): one feed entry; each getter returns null when the feed lacks that field.
package com.einmalfel.earl;

import java.util.Date;

public final class Item {
    private final String title;
    private final String link;
    private final String description;
    private final String imageLink;
    private final Date publicationDate;

    Item(String title, String link, String description, String imageLink, Date publicationDate) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.imageLink = imageLink;
        this.publicationDate = publicationDate;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getImageLink() {
        return imageLink;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }
}
