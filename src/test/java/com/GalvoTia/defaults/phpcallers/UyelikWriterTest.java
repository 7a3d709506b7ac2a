/*
 * Registers a name and checks the handler message. A new name gives the name plus the toast text.
 * A taken name, an HTTP 400, a JSON reply with no status, and a closed port each give "ERROR" with
 * no toast. Messages build up across calls, so awaitMessage counts 1, 2, 3 in turn.
 */
package com.GalvoTia.defaults.phpcallers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UyelikWriterTest extends BackendTestBase {

    @Test
    public void registersANameOnceThenRefusesIt() throws Exception {
        new UyelikWriter("ann@example.org", "ann", handler, "Welcome").writeData();
        assertEquals("ann", awaitMessage(1, "data"));
        assertEquals("Welcome", messages.get(0).getData().getString("toasty"));
        // The posted order is name then mail, the reverse of the constructor's argument order.
        assertEquals("ann|ann@example.org", backend.received("/newspapers/news_uyelik_writer.php").get(0).get("data"));

        new UyelikWriter("other@example.org", "ann", handler, "Welcome").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        assertFalse(messages.get(1).getData().containsKey("toasty"));
    }

    @Test
    public void reportsErrorOnHttpErrorAReplyWithNoStatusAndWhenTheServerIsDown() throws Exception {
        // "a|b|mail" has three fields: the server answers 400.
        new UyelikWriter("ann@example.org", "a|b", handler, "Welcome").writeData();
        assertEquals("ERROR", awaitMessage(1, "data"));
        // "{}" is valid JSON but carries no status field.
        useFixedAnswer("{}");
        new UyelikWriter("ann@example.org", "ann", handler, "Welcome").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        useClosedPort();
        new UyelikWriter("ann@example.org", "ann", handler, "Welcome").writeData();
        assertEquals("ERROR", awaitMessage(3, "data"));
    }
}
