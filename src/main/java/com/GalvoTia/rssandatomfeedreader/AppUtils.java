/*
 * Static helpers for the feed reader: reading a whole stream into one string, building a lookup
 * map from the shared item list in APPStaticContext, mapping a language code to its display name,
 * Base64-decoding text, and storing favourites as JSON in the app's files directory. The file
 * methods need APPStaticContext.AppContext to be set first. writeFavs saves the given list and
 * then rebuilds APPStaticContext.hashlist from APPStaticContext.list, not from the list it wrote.
 * Errors are swallowed, so callers get "", an empty list or null instead of an exception.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.content.Context;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.GalvoTia.rssandatomfeedreader.weblinks.WebLinksObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class AppUtils {

    public static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only the start of input, so next() returns the entire stream
        // as one token; an empty stream makes hasNext() false and yields "".
        Scanner s = new Scanner(is,"UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static HashMap<String, Boolean> createHashMapList()
    {
        HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();

        for(int i=0;i<APPStaticContext.list.size();i++)
        {
            RSSandAtomItem item = APPStaticContext.list.get(i);
            // The item's own key (name, home_url and the group as it came in the data), the same
            // key the predefined rows look up; duplicate items collapse into one entry.
            hashMap.put(item.key,true);
        }
        return hashMap;
    }

    public static String findTranslationLanguage(String selected_lang, Context context)
    {
        String codes = context.getResources().getString(R.string.menu_language_codes_news);
        String [] codes_table = codes.split(";");
        String [] translation_language_table = context.getResources().getStringArray(R.array.menu_languages_news);

        // The split code string and the string array are parallel: if selected_lang equals the
        // third code, the third display name is returned; no match returns "".
        for (int i=0; i< codes_table.length; i++)
        {
            if(codes_table[i].compareTo(selected_lang)==0)
            {
                return translation_language_table[i];
            }
        }
        return "";
    }

    public static String getBase64String(String basestring)
    {
        String returntext="";
        // Invalid Base64 or a failed conversion leaves returntext as "", so an empty result can
        // mean either empty input or a failure.
        try
        {
            byte[] decodeBytes = Base64.decode(basestring, Base64.DEFAULT);
            returntext = new String(decodeBytes, "UTF-8");
        }
        catch (Exception e)
        {

        }
        return returntext;
    }

    public static ArrayList<RSSandAtomItem> loadFavs()
    {
        Gson gson = new Gson();
        // Same path that writeFavs writes; both must stay in step or saved favourites will not
        // load.
        File file = new File(APPStaticContext.AppContext.getFilesDir() + "/"+"fav_rss_list");
        ArrayList<RSSandAtomItem> item_object = new ArrayList<RSSandAtomItem>();

        try
        {
            FileReader reader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(reader);

            StringBuilder builder = new StringBuilder();
            String line = bufferedReader.readLine();

            while (line != null) {
                builder.append(line).append("\n");
                line = bufferedReader.readLine();
            }

            bufferedReader.close();
            Type listType = new TypeToken<ArrayList<RSSandAtomItem>>() {
            }.getType();
            // A missing or unreadable file throws before this point, and the catch falls through
            // to return the empty list created above.
            item_object = gson.fromJson(builder.toString(), listType);
            return item_object;

        }
        catch (Exception e)
        {

        }
        //return empty object
        return item_object;
    }

    public static WebLinksObject[] parseWebLinks()
    {
        // The file holds Base64 text of a JSON array of WebLinksObject, decoded to UTF-8 before
        // Gson parses it; a missing file or any failure returns null, so callers must check for
        // it.
        File file = new File(APPStaticContext.AppContext.getFilesDir() + "/"+"weblinks.enc");
        if(file.exists())
        {
            try (FileInputStream in = new FileInputStream(file))
            {
                byte[] decode = Base64.decode(convertStreamToString(in),Base64.DEFAULT);
                String json_string = new String(decode,"UTF-8");
                Gson gson = new Gson();
                return gson.fromJson(json_string, WebLinksObject[].class);
            }
            catch (Exception e)
            {

            }
        }
        return null;
    }

    public static void writeFavs(ArrayList<RSSandAtomItem> list)
    {
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, matching the type loadFavs uses to read
        // the file back.
        Type type = new TypeToken<ArrayList<RSSandAtomItem>>() {}.getType();
        String list_string = gson.toJson(list, type);
        File f = new File(APPStaticContext.AppContext.getFilesDir() + "/" + "fav_rss_list");
        // FileWriter replaces the whole file, and the map refresh inside the try runs only after
        // the write and flush succeed.
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(list_string);
            fw.flush();
            //refresh hashlist after change
            APPStaticContext.hashlist=createHashMapList();
        } catch (Exception e) {

        }

    }
}
