/*
 * Stores purchases with PurchaseWriter and then runs the expire selector on a token. For a stored
 * token, the selector fills the status map and posts messages whose what codes differ for a live
 * and an expired monthly purchase. When nothing is stored or the server is down, it posts nothing
 * and stores nothing. The same handler is passed twice, so both callback streams land in one list.
 */
package com.GalvoTia.defaults.subscription.phpcallers;

import static com.GalvoTia.defaults.subscription.phpcallers.PurchaseWriterTest.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.phpcallers.BackendTestBase;
import com.GalvoTia.defaults.subscription.PurchaseStatus;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;

public class PurchaseStatusExpireSelectorTest extends BackendTestBase {
    private final HashMap<String, PurchaseStatus> statuses = new HashMap<>();

    @Before
    public void setPackage() {
        // Both the writer and the selector read the package from preferences, so it is set before
        // each test.
        APPPreferenceManager.setKeyString("packagename", "pkg");
    }

    private static long daysAgo(int days) {
        // Milliseconds are dropped by going to seconds first, and then whole days are taken off.
        // For example, now = 1,700,000,123,456 ms with days = 1 gives (1,700,000,123 − 86,400) ×
        // 1000 = 1,699,913,723,000. The 86400L keeps the product in long.
        return (System.currentTimeMillis() / 1000 - days * 86400L) * 1000;
    }

    private void select(String token) {
        // The purchase time passed here is 0. The expiry checked below follows the stored time,
        // not this record.
        new PurchaseStatusExpireSelector(purchase("subs_1_month", token, 0), handler, statuses, handler).writeData();
    }

    @Test
    public void subscriptionIsOnUntilTheStoredPurchaseExpires() throws Exception {
        long recent = daysAgo(1);
        new PurchaseWriter(purchase("subs_1_month", "T1", recent), handler, 7).writeData();
        new PurchaseWriter(purchase("subs_1_month", "T2", daysAgo(40)), handler, 7).writeData();
        // Each writer posts one message, so the list is cleared and the selector's messages start
        // at index 0.
        waitFor(() -> messages.size() == 2);
        messages.clear();

        select("T1");
        waitFor(() -> messages.size() == 2);
        assertEquals(2, messages.get(0).what);
        assertEquals(5, messages.get(1).what);
        // The expected expiry is the stored purchase time plus one calendar month. For example, a
        // purchase on 15 March expires on 15 April.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(recent);
        expiry.add(Calendar.MONTH, 1);
        PurchaseStatus status = statuses.get("T1");
        assertEquals(expiry.getTimeInMillis(), status.getE());
        assertEquals(0, status.getC() + status.getR());

        select("T2");
        // T2 is 40 days old, so its month has passed, and the first message for it carries a
        // different what code.
        waitFor(() -> messages.size() == 4);
        assertEquals(1, messages.get(2).what);
    }

    @Test
    public void noStoredPurchaseOrServerDownSendsNothing() throws Exception {
        runToEnd(() -> select("T1"));
        // The request is still sent for a token that was never stored. The assertions below show
        // that such a reply leaves no messages or statuses.
        assertEquals(1, backend.received("/purchase/purchase_expire_selector.php").size());
        useClosedPort();
        runToEnd(() -> select("T1"));
        assertTrue(messages.isEmpty());
        assertTrue(statuses.isEmpty());
    }
}
