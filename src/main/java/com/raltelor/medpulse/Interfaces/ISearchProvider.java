package com.raltelor.medpulse.Interfaces;

/**
 * Search provider interface - defines operations to be performed to get search results
 */
public interface ISearchProvider {
    /**
     * Returns nothing and takes no callback. page is the result page to ask for.
     */
    void performSearch(String query, int page);
}
