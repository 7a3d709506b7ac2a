/*
 * Holds one listed app: its name, the package id for market links, a description, its image path
 * in Storage, and tags.
 */
package com.GalvoTia.defaults.otherapps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class jsonLinkItem  {

    public String name = "";
    public String pack = "";
    public String desc = "";
    public String img = "";
    List<String> tags = Collections.synchronizedList((new ArrayList<>()));


};
