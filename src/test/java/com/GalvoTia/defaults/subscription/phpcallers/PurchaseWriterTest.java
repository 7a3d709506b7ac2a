/*
 * Builds billing history records from hand-made JSON and checks what PurchaseWriter posts. It
 * sends one JSON payload holding the uuid, the package, and per item the token, sku and signature,
 * then echoes the given what code to the handler. When the server is down, no callback arrives.
 */
package com.GalvoTia.defaults.subscription.phpcallers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.phpcallers.BackendTestBase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class PurchaseWriterTest extends BackendTestBase {

    /**
     * sku and token are pasted into the JSON without escaping, so they must contain no quotes or
     * backslashes. The signature is always "sig". The checked JSONException becomes an
     * AssertionError, so callers such as the selector test need no throws clause.
     */
    static List<PurchaseHistoryRecord> purchase(String sku, String token, long time) {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":" + time + "}";
        try {
            return Collections.singletonList(new PurchaseHistoryRecord(json, "sig"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void postsTheRecordsThenCallsBack() throws Exception {
        APPPreferenceManager.setKeyString("UID", "u1");
        APPPreferenceManager.setKeyString("packagename", "pkg");
        // 7 is only the what code the writer must echo back, as checked below.
        new PurchaseWriter(purchase("subs_3_month", "T1", 1000L), handler, 7).writeData();
        waitFor(() -> messages.size() == 1);
        assertEquals(7, messages.get(0).what);
        // This reads the "data" field of the first request the backend saw on that path and parses
        // it as a JSON object.
        JsonObject sent = JsonParser.parseString(backend.received("/purchase/purchase_writer.php").get(0).get("data")).getAsJsonObject();
        assertEquals("u1", sent.get("uuid").getAsString());
        assertEquals("pkg", sent.get("package").getAsString());
        JsonObject item = sent.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("T1", item.get("token").getAsString());
        assertEquals("subs_3_month", item.get("sku").getAsString());
        assertEquals("sig", item.get("signature").getAsString());
    }

    @Test
    public void sendsNoCallbackWhenTheServerIsDown() throws Exception {
        useClosedPort();
        // runToEnd is used instead of waitFor because the expected result is that no message
        // arrives. Joining the worker first keeps the emptiness check from passing too early.
        runToEnd(() -> new PurchaseWriter(purchase("subs_1_month", "T1", 1000L), handler, 7).writeData());
        assertTrue(messages.isEmpty());
    }
}
