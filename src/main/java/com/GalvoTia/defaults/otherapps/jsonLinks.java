/*
 * Decodes Base64-wrapped JSON from an input stream into jsonLinkItem entries, all held in one
 * shared synchronized list. parse reads an object whose "js" array of strings becomes the tags of
 * a single new item. parseApps reads an array of objects and turns each one into an item with
 * name, package, description and image fields. Both methods append to the same list, so earlier
 * entries stay unless clearItems runs before a reload, and totalItem reports the current count.
 */
package com.GalvoTia.defaults.otherapps;

import android.util.Base64;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonLinks {

    /**
     * The synchronized wrapper keeps single adds, clears and size calls from interleaving across
     * threads; iterating over it still needs a lock on the list itself.
     */
    List<jsonLinkItem> items = Collections.synchronizedList(new ArrayList<jsonLinkItem>());

    public jsonLinks() {
        super();
    }

    private  String readStream(InputStream is) {
        // The "\\A" delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream has no token and yields "".
        java.util.Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public void clearItems() {
        items.clear();
    }

    public boolean parse(InputStream in) {
        String myJson = "";
        try {
            // Any decoding failure, such as malformed Base64 or an unreadable stream, returns
            // false before the list is touched.
            byte[] byte64 = Base64.decode(readStream(in), Base64.DEFAULT);
            myJson = new String(byte64,"UTF-8");

        } catch (Exception ex) {
            return false;
        }
        JSONObject json;
        try {
            json = new JSONObject(myJson);
        } catch (JSONException ex) {
            return false;
        }

        JSONArray jsonArr;
        // One item collects every string in "js" as a tag and is added only after the loop, so a
        // failure partway through leaves the list unchanged and returns false.
        jsonLinkItem item=new jsonLinkItem();
        try {
            jsonArr = json.getJSONArray("js");
            for (int i = 0; i < jsonArr.length(); i++) {
                String blah = jsonArr.getString(i);
                item.tags.add(blah);
            }
            items.add(item);
        } catch (JSONException e) {
            return  false;
        }
        return true;
    }
    public boolean parseApps(InputStream in) {
        String myJson = "";
        try {
            byte[] byte64 = Base64.decode(readStream(in), Base64.DEFAULT);
            myJson = new String(byte64,"UTF-8");

        } catch (Exception ex) {
            return false;
        }
        JSONArray json;
        try {
            json = new JSONArray(myJson);
        } catch (JSONException ex) {
            return false;
        }

        // An entry that is not an object, or lacks any of "n", "g", "d" or "u", throws inside the
        // loop and is skipped; the other entries are still added and the method returns true.
        for(int i=0;i<json.length();i++){
            jsonLinkItem item=new jsonLinkItem();
            JSONObject jsonobject;
            try {
                jsonobject = json.getJSONObject(i);
                item.name = jsonobject.getString("n");
                item.pack = jsonobject.getString("g");
                item.desc = jsonobject.getString("d");
                item.img = jsonobject.getString("u");
                items.add(item);
            }catch (JSONException e){

            }
        }

        return true;
    }
    public int totalItem(){
        return items.size();
    }

}
