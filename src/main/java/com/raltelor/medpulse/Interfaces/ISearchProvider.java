package com.raltelor.medpulse.Interfaces;

/**
 * Search provider interface - defines operations to be performed to get search results
 */
public interface ISearchProvider {
    /**
     * Returns nothing and takes no callback. receiverCode is the only caller context passed in.
     */
    void performSearch(String query, int receiverCode);
}
