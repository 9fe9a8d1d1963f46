/*
 * Search provider that accepts any term and filter and performs no search.
 */
package com.raltelor.medpulse.MockProviders;

import com.raltelor.medpulse.Interfaces.ISearchProvider;

public class MockSearchProvider implements ISearchProvider {
    @Override
    public void performSearch(String term, int filter) {
        //do nothing
    }
}
