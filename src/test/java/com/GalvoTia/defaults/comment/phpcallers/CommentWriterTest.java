/*
 * CommentWriter.writeData sends its eight fields joined by '|'. On success it posts a message with
 * the new id, the stored comment text and the toast text. Ids count up from 1, and a '|' inside
 * the comment becomes '/', so "yes|no" is stored as "yes/no". The second test checks that a
 * rejected request, a reply with no status and a closed port each give ERROR.
 */
package com.GalvoTia.defaults.comment.phpcallers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.GalvoTia.defaults.phpcallers.BackendTestBase;

import org.junit.Test;

public class CommentWriterTest extends BackendTestBase {

    @Test
    public void storesTheCommentAndHandsBackItsNewId() throws Exception {
        // The comment holds a '|' so the test can see it replaced in both the reply and the
        // request body.
        new CommentWriter("tok", "page1", "ann", "yes|no", "0", "news", "1", "t", handler, "Sent").writeData();
        awaitMessage(1, "id");
        new CommentWriter("tok", "page1", "bob", "second", "1", "news", "1", "t", handler, "Sent").writeData();
        awaitMessage(2, "id");
        Bundle first = messages.get(0).getData();
        assertEquals("1", first.getString("id"));
        assertEquals("yes/no", first.getString("comment"));
        assertEquals("Sent", first.getString("toasty"));
        assertEquals("2", messages.get(1).getData().getString("id"));
        // The recorded body shows the field order and the replaced '|', with the other seven
        // fields unchanged.
        assertEquals("tok|page1|ann|yes/no|0|news|1|t", backend.received("/comment/comment_writer.php").get(0).get("data"));
    }

    @Test
    public void reportsErrorOnHttpErrorAReplyWithNoStatusAndWhenTheServerIsDown() throws Exception {
        // Only the comment text has '|' replaced: one in the user name makes nine fields, a 400.
        new CommentWriter("tok", "page1", "a|b", "hi", "0", "news", "1", "t", handler, "Sent").writeData();
        assertEquals("ERROR", awaitMessage(1, "data"));
        // A failed write carries no id.
        assertFalse(messages.get(0).getData().containsKey("id"));
        useFixedAnswer("{}");
        new CommentWriter("tok", "page1", "ann", "hi", "0", "news", "1", "t", handler, "Sent").writeData();
        assertEquals("ERROR", awaitMessage(2, "data"));
        useClosedPort();
        new CommentWriter("tok", "page1", "ann", "hi", "0", "news", "1", "t", handler, "Sent").writeData();
        assertEquals("ERROR", awaitMessage(3, "data"));
    }
}
