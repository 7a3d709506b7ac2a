/*
 * Checks that writeData posts the fields joined by '|' and then sets or clears the FORCEADSREMOVAL
 * and B flags from the backend's answer. Both flags are cleared for a user who has no grant and
 * set once the backend grants removal. Both keep their earlier value when the request gets a 400
 * or cannot connect.
 */
package com.GalvoTia.defaults.phpcallers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;

import org.junit.Test;

public class UniqueIdWriterTest extends BackendTestBase {

    private static boolean adsRemoved() {
        return APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false);
    }

    private static boolean b() {
        return APPPreferenceManager.getKeyBoolean("B", false);
    }

    @Test
    public void recordsTheDeviceAndRemovesAdsOnlyWhenGranted() throws Exception {
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
        APPPreferenceManager.setKeyBoolean("B", true);
        new UniqueIdWriter("app", "u1", "dev", "2.0", "11").writeData();
        // writeData finishes on another thread, so the test polls. Both flags start true, so
        // seeing them false shows that the answer cleared them.
        waitFor(() -> !adsRemoved() && !b());
        // The posted order is uid, app, device, version, then the last argument.
        assertEquals("u1|app|dev|2.0|11", backend.received("/deprem/idwriterbver.php").get(0).get("data"));

        backend.grantAdRemoval("u1");
        new UniqueIdWriter("app", "u1", "dev", "2.0", "11").writeData();
        waitFor(() -> adsRemoved() && b());
    }

    @Test
    public void badRequestOrServerDownLeavesTheFlagsAsTheyWere() throws Exception {
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
        APPPreferenceManager.setKeyBoolean("B", true);
        // A '|' in a field shifts the fields: the server answers 400 with no JSON.
        runToEnd(() -> new UniqueIdWriter("app", "u1", "dev|x", "2.0", "11").writeData());
        // Exactly one request reached the backend. The flags stay true because the 400 answer was
        // ignored, not because nothing was sent.
        assertEquals(1, backend.received("/deprem/idwriterbver.php").size());
        useClosedPort();
        runToEnd(() -> new UniqueIdWriter("app", "u1", "dev", "2.0", "11").writeData());
        assertTrue(adsRemoved() && b());
    }
}
