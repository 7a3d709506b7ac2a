/*
 * CommentSelector.readData always posts "1" first. It then posts either the page's comments as a
 * JSON array or, on failure, "2" followed by "0". The first test writes comments to two pages,
 * then checks that only page1's comment comes back with its id, user and text. The second test
 * checks the failure order for a rejected request and for an unreachable server.
 */
package com.GalvoTia.defaults.comment.phpcallers;

import static org.junit.Assert.assertEquals;

import com.GalvoTia.defaults.phpcallers.BackendTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class CommentSelectorTest extends BackendTestBase {

    @Test
    public void handsOverThePagesCommentsAsJsonAfterStatusOne() throws Exception {
        new CommentWriter("tok", "page1", "ann", "hello", "0", "news", "1", "t", handler, "").writeData();
        awaitMessage(1, "id");
        new CommentWriter("tok", "page2", "bob", "elsewhere", "0", "news", "1", "t", handler, "").writeData();
        awaitMessage(2, "id");
        // Clearing restarts the count, so the select's messages are numbered from 1 again.
        messages.clear();

        new CommentSelector("tok", "page1", handler, "").readData();
        assertEquals("1", awaitMessage(1, "data"));
        JsonArray comments = JsonParser.parseString(awaitMessage(2, "data")).getAsJsonArray();
        assertEquals(1, comments.size());
        JsonObject comment = comments.get(0).getAsJsonObject();
        // The fresh backend numbers stored comments from 1, and ann's comment was the first one
        // stored.
        assertEquals("1", comment.get("id").getAsString());
        assertEquals("ann", comment.get("user").getAsString());
        assertEquals("hello", comment.get("comment").getAsString());
    }

    @Test
    public void sendsTwoThenZeroOnHttpErrorAndWhenTheServerIsDown() throws Exception {
        // An owner holding '|' makes three fields: the server answers 400 and the body is null.
        new CommentSelector("tok", "page|1", handler, "").readData();
        assertEquals("0", awaitMessage(3, "data"));
        assertEquals("2", messages.get(1).getData().getString("data"));
        useClosedPort();
        new CommentSelector("tok", "page1", handler, "").readData();
        assertEquals("0", awaitMessage(6, "data"));
        // The unreachable-server run also starts with "1", so its three messages follow the three
        // from the rejected run.
        assertEquals("1", messages.get(3).getData().getString("data"));
        assertEquals("2", messages.get(4).getData().getString("data"));
    }
}
