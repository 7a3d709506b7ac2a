/*
 * Single-method callback interface; update takes no arguments and returns nothing.
 */
package com.GalvoTia.rssandatomfeedreader;

public interface OnUpdate {
    public void update();
}
