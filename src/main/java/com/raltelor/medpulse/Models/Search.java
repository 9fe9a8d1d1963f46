/*
 * Carries a search result page as public fields: counts, suggestions, feeds and hints.
 */
package com.raltelor.medpulse.Models;

import java.util.List;

/**
 * Model class for search results
 */

public class Search {
    public int TotalItems;
    public int StartItem;
    public List<String> Suggestions;
    public List<Feed> Feeds;
    public List<String> Hints;
}
