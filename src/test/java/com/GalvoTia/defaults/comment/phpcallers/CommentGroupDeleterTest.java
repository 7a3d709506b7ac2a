/*
 * Builds a thread on one page: ann's head comment, bob's reply to it, and a separate top-level
 * comment by bob. Deleting the head with bob's token fails, while ann's token succeeds. A
 * following select then finds only bob's separate comment, showing that the reply was removed with
 * its head. The second test repeats the three failure cases used for the single delete.
 */
package com.GalvoTia.defaults.comment.phpcallers;

import static org.junit.Assert.assertEquals;

import com.GalvoTia.defaults.phpcallers.BackendTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;

public class CommentGroupDeleterTest extends BackendTestBase {

    @Test
    public void deletesTheCommentWithItsRepliesForTheWriterOnly() throws Exception {
        new CommentWriter("tok", "page1", "ann", "head", "0", "news", "1", "t", handler, "").writeData();
        String head = awaitMessage(1, "id");
        // The head's id as the fifth argument makes this a reply; "0" elsewhere makes a top-level
        // comment.
        new CommentWriter("tok2", "page1", "bob", "reply", head, "news", "1", "t", handler, "").writeData();
        awaitMessage(2, "id");
        new CommentWriter("tok2", "page1", "bob", "other", "0", "news", "1", "t", handler, "").writeData();
        String other = awaitMessage(3, "id");

        // Writing a reply in the group is not enough: only the head's writer may delete it.
        new CommentGroupDeleter("tok2", head, "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(4, "data"));
        new CommentGroupDeleter("tok", head, "page1", handler, "Deleted").writeData();
        assertEquals("Deleted", awaitMessage(5, "toasty"));

        // The select first posts status "1" as message 6, so the comment array arrives as message
        // 7.
        new CommentSelector("tok", "page1", handler, "").readData();
        JsonArray left = JsonParser.parseString(awaitMessage(7, "data")).getAsJsonArray();
        assertEquals(1, left.size());
        assertEquals(other, left.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void reportsErrorOnHttpErrorAReplyWithNoStatusAndWhenTheServerIsDown() throws Exception {
        new CommentGroupDeleter("t|ok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(1, "data"));
        useFixedAnswer("{}");
        new CommentGroupDeleter("tok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        useClosedPort();
        new CommentGroupDeleter("tok", "1", "page1", handler, "Deleted").writeData();
        assertEquals("ERROR", awaitMessage(3, "data"));
    }
}
