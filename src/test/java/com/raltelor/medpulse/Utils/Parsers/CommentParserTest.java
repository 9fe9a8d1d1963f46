/*
 * Builds comment JSON by hand and checks how CommentParser turns it into threads, replies and
 * likes. The item helper writes one entry, and entries nest by being placed inside another entry's
 * children text. The first test passes a whole page answer to parseCommentResult. The second
 * passes a single entry to getComment, with an author map taken from getAuthors. Each test calls
 * Backend.start() before parsing.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Models.Comment;
import com.raltelor.medpulse.Models.Tuples;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentParserTest {

    /**
     * Writes lenient JSON with unquoted keys and single quotes, which org.json accepts. The body
     * is the id inside a paragraph, and targetId is "t" plus the id. The children text goes
     * between the brackets as given, so "" gives an empty childContent and several items must be
     * joined with commas. For example, item("c",0,1,"a",1,"") ends in childContent:[]}.
     */
    private static String item(String id, int type, int vis, String author, long updatedAt, String children) {
        return "{type:" + type + ",vis:" + vis + ",content:{id:'" + id + "',authorId:'" + author + "',bodyHtml:'<p>" + id
                + "</p>',targetId:'t" + id + "',updatedAt:" + updatedAt + "},childContent:[" + children + "]}";
    }

    /** Threads newest first; replies nest one level deeper, capped at 4; a hidden comment or unknown author drops its subtree. */
    @Test
    public void buildsTheThreadTree() throws Exception {
        Backend.start();
        // A six-deep chain from d1 to d6. d2 has vis 2, yet the expected levels still pass through
        // it, so only vis 0 counts as hidden.
        String deep = item("d1", 0, 1, "a", 1, item("d2", 0, 2, "a", 2, item("d3", 0, 1, "a", 3,
                item("d4", 0, 1, "a", 4, item("d5", 0, 1, "a", 5, item("d6", 0, 1, "a", 6, ""))))));
        // The top level holds "old" (updatedAt 10) with the deep chain and a hidden entry above
        // "lost", then "new" (20), then "stranger" by author x, who is missing from the authors
        // map.
        String json = "{collectionSettings:{archiveInfo:{nPages:3,pathBase:'n/s/b'}},headDocument:{authors:{a:{displayName:'Ann'}},content:["
                + item("old", 0, 1, "a", 10, deep + "," + item("hidden", 0, 0, "a", 11, item("lost", 0, 1, "a", 12, "")))
                + "," + item("new", 0, 1, "a", 20, "") + "," + item("stranger", 0, 1, "x", 30, "") + "]}}";

        Tuples.Triple<List<Comment>, Integer, String> result = new CommentParser().parseCommentResult(new JSONObject(json));

        // nPages and pathBase from collectionSettings.archiveInfo come back as item2 and item3.
        assertEquals(3, (int) result.item2);
        assertEquals("n/s/b", result.item3);
        List<Comment> threads = result.item1;
        // Two threads: "stranger" is dropped, and "new" comes first because 20 is greater than 10.
        assertEquals(2, threads.size());
        assertEquals("new", threads.get(0).Id);
        Comment reply = threads.get(1).Children.get(0);
        // Only d1 is left under "old", because the hidden entry takes "lost" with it.
        assertEquals(1, threads.get(1).Children.size());
        // Follows the first child down and stops when one has no children. Slots that are never
        // filled stay 0, so a shorter chain fails the string check below.
        int[] levels = new int[6];
        for (int i = 0; i < 6; i++) {
            levels[i] = reply.Level;
            reply = reply.Children.isEmpty() ? null : reply.Children.get(0);
            if (reply == null) break;
        }
        assertEquals("[1, 2, 3, 4, 4, 4]", java.util.Arrays.toString(levels));
        assertEquals("Ann", threads.get(1).Author.Name);
    }

    /** Likes (type 1 children) of known authors become the comment's annotations; others are dropped. */
    @Test
    public void readsLikesAsAnnotations() throws Exception {
        Backend.start();
        // Three likes: l1 by the known author b, l2 by the unknown author x, and l3 by a with vis
        // 0.
        JSONObject comment = new JSONObject(item("c", 0, 1, "a", 1, item("l1", 1, 1, "b", 2, "") + "," + item("l2", 1, 1, "x", 3, "")
                + "," + item("l3", 1, 0, "a", 4, "")));
        JSONObject head = new JSONObject("{authors:{a:{displayName:'Ann'},b:{displayName:'Ben'}}}");
        CommentParser parser = new CommentParser();

        // Level 0 marks a top-level comment. The head object carries only the authors key.
        Comment parsed = parser.getComment(comment, 0, parser.getAuthors(head));

        assertEquals(2, parsed.Annotations.size());
        assertEquals("b", parsed.Annotations.get(0).Author.AuthorId);
        assertEquals("tl1", parsed.Annotations.get(0).TargetId);
        assertTrue(parsed.Annotations.get(0).IsVisible);
        // The hidden like l3 is kept as the second annotation and only flagged as not visible,
        // unlike a hidden comment, which is dropped with its subtree.
        assertFalse(parsed.Annotations.get(1).IsVisible);
        // Likes never become child comments.
        assertTrue(parsed.Children.isEmpty());
    }
}
