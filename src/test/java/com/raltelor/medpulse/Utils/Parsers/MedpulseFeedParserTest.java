/*
 * Feeds article XML to the static MedpulseFeedParser.parseFeed and checks videos, metadata,
 * references, disclosure headers, reference links, the byline and the refusal of unsupported
 * articles. Most tests fetch their XML through xml() from the content service address, which works
 * because setUp starts Backend before each test. One test passes the XML inline instead.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The article XML of the back-end replacement, read by the parser the reader uses. */
@RunWith(RobolectricTestRunner.class)
public class MedpulseFeedParserTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /**
     * Formats CONTENT_SERVICE_URL with the article id and an empty second argument, then reads the
     * whole answer as UTF-8. The try-with-resources block closes the stream even when the read
     * throws.
     */
    static String xml(String id) throws Exception {
        try (InputStream in = new URL(String.format(Constants.CONTENT_SERVICE_URL, id, "")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void keepsEveryVideoAndReadsOnAfterThem() throws Exception {
        Article article = MedpulseFeedParser.parseFeed(xml("900102"));
        // Both videos must come back in document order, each prefixed with Constants.SERVER. The
        // metadata checks that follow show that parsing goes on after the videos.
        assertEquals(Arrays.asList(Constants.SERVER + "/images/clip.mp4", Constants.SERVER + "/images/clip-long.mp4"), article.Videos);
        assertEquals("today", article.MetaSegvarAttributes.get("leadSpec"));
        assertEquals("Medpulse News", article.MetaSegvarAttributes.get("contentGroup"));
    }

    @Test
    public void readsReferencesInOrderAndMarksDisclosureHeaders() throws Exception {
        Article article = MedpulseFeedParser.parseFeed(xml("900101"));
        // This compares key order, so References must keep the order of the XML. A map with hash
        // order could fail this.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(article.References.keySet().toArray()));
        assertTrue(article.References.get("2").contains("Statin trialists, 2025."));
        // The message argument is the disclosure HTML itself, so a failure prints it. The two
        // spaces inside the tag are part of the expected text.
        assertTrue(article.DisclosureHtml, article.DisclosureHtml.contains("<h2  headercolor=\"#005982\" >"));
        // Reference ids 1 and 2 end up in a single openreference link, joined by a comma.
        assertTrue(article.ContentHtml.contains("<a href=\"openreference://localhost?id=1,2\" >"));
        assertEquals("Ana Ruiz, MD", article.Authors);
    }

    @Test
    public void passesOverAReferenceWithoutIdAndReadsOn() throws Exception {
        // The first reference has no id attribute. It is expected to be skipped, with the
        // following reference and the byline still read.
        Article article = MedpulseFeedParser.parseFeed("<article><references><reference>Editorial note.</reference>"
                + "<reference id=\"2\">Statin trialists, 2025.</reference></references><contributor-byline>Ana Ruiz, MD</contributor-byline></article>");
        assertEquals(Arrays.asList("2"), Arrays.asList(article.References.keySet().toArray()));
        assertEquals("Ana Ruiz, MD", article.Authors);
    }

    @Test
    public void refusesAnArticleNotMadeForNativeReading() throws Exception {
        // fail() throws AssertionError, which is an Error and not an Exception, so the catch below
        // cannot swallow it.
        try {
            MedpulseFeedParser.parseFeed(xml("900107"));
            fail();
        } catch (Exception expected) {
            assertEquals("This article does not support native parsing", expected.getMessage());
        }
    }
}
