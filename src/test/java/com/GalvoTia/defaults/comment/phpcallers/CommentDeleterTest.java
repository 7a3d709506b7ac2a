/*
 * Tests CommentDeleter against the test backend. A comment is written first to get a real id.
 * Deletion is then tried with a wrong token, the right token, and the right token again: only the
 * writer's token deletes, and only once. The second test covers a token the server refuses, a
 * reply with no status and an unreachable server.
 */
package com.GalvoTia.defaults.comment.phpcallers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.GalvoTia.defaults.phpcallers.BackendTestBase;

import org.junit.Test;

public class CommentDeleterTest extends BackendTestBase {

    @Test
    public void deletesOnlyWithTheWritersTokenAndOnlyOnce() throws Exception {
        new CommentWriter("tok", "page1", "ann", "hello", "0", "news", "1", "t", handler, "").writeData();
        String id = awaitMessage(1, "id");

        // A token that did not write the comment gets ERROR in data.
        new CommentDeleter("other", id, "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        new CommentDeleter("tok", id, "page1", handler, "Deleted").writeData();
        assertEquals("Deleted", awaitMessage(3, "toasty"));
        // awaitMessage counts from 1, so its message 3 is messages.get(2); a success carries the
        // toast text and no data value.
        assertNull(messages.get(2).getData().getString("data"));
        // The request body is token, owner and id joined by '|'; get(1) is the second call to that
        // endpoint.
        assertEquals("tok|page1|" + id, backend.received("/comment/comment_deleter.php").get(1).get("data"));
        new CommentDeleter("tok", id, "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(4, "data"));
    }

    @Test
    public void reportsErrorOnHttpErrorAReplyWithNoStatusAndWhenTheServerIsDown() throws Exception {
        // A '|' inside the token adds a field, which the server refuses.
        new CommentDeleter("t|ok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(1, "data"));
        useFixedAnswer("{}");
        new CommentDeleter("tok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        useClosedPort();
        new CommentDeleter("tok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(3, "data"));
        // The unreachable-server failure sends no toast.
        assertFalse(messages.get(2).getData().containsKey("toasty"));
    }
}
