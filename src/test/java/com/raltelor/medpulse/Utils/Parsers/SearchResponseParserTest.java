/*
 * Fetches answers from the search service through the search helper and checks what
 * SearchResponseParser.parseSearchResponse makes of them: a later page of hits, no hits with
 * suggestions, and an empty object.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Backend;
import com.raltelor.medpulse.Models.Search;
import com.raltelor.medpulse.Utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * SearchResponseParser on the search service's answers (CONTENT_SEARCH_URL: rows, page, query):
 * a page of hits, no hits with a suggestion, and an answer without data.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResponseParserTest {

    /**
     * Starts Backend on every call, then formats CONTENT_SEARCH_URL with rows, page and query in
     * that order and parses the UTF-8 body.
     */
    static Search search(int rows, int page, String query) throws Exception {
        Backend.start();
        try (InputStream in = new URL(String.format(Constants.CONTENT_SEARCH_URL, rows, page, query)).openStream()) {
            return new SearchResponseParser().parseSearchResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void aLaterPageKeepsTheTotalAndGivesItsStartAndItsResults() throws Exception {
        Search second = search(1, 1, "care");
        // TotalItems stays the full count of 2 even though this page holds one row, and StartItem
        // is 1.
        assertEquals(2, second.TotalItems);
        assertEquals(1, second.StartItem);
        assertEquals(1, second.Feeds.size());
        assertEquals("What we learned from a decade of telehealth", second.Feeds.get(0).getTitle());
        assertEquals("900105", second.Feeds.get(0).getArticleId());
        // The thumbnail path comes back prefixed with Constants.SERVER.
        assertEquals(Constants.SERVER + "/images/column.png", second.Feeds.get(0).getThumbUrl());
        // Suggestions stay null when there are hits.
        assertNull(second.Suggestions);
    }

    @Test
    public void noHitsGiveTheSuggestionsWithTheirHitCounts() throws Exception {
        Search none = search(20, 0, "imunotherapy");
        assertEquals(0, none.TotalItems);
        // Feeds is null rather than an empty list when nothing matches.
        assertNull(none.Feeds);
        // A suggestion is shown as the term followed by its hit count in parentheses. The bare
        // term sits at the same index in Hints.
        assertEquals("immunotherapy (1)", none.Suggestions.get(0));
        assertEquals("immunotherapy", none.Hints.get(0));
    }

    @Test
    public void anAnswerWithoutDataIsAnEmptySearch() throws Exception {
        // An answer with no data gives zero items and null lists without throwing.
        Search empty = new SearchResponseParser().parseSearchResponse(new JSONObject("{}"));
        assertEquals(0, empty.TotalItems);
        assertNull(empty.Feeds);
        assertNull(empty.Suggestions);
    }
}
