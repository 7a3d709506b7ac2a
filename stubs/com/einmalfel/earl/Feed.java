// Replacement for earl (not served here): a parsed feed, made by EarlParser from Rome's result.
package com.einmalfel.earl;

import java.util.List;

public final class Feed {
    private final List<Item> items;

    Feed(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
