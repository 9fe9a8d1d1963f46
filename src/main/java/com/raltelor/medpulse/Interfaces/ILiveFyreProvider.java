package com.raltelor.medpulse.Interfaces;

import java.util.List;
import java.util.Map;

/**
 * LiveFyre provider interface - defines operations to be performed for LiveFyre specific content
 */
public interface ILiveFyreProvider {
    /**
     * Returns the counts directly, not through a callback like the LiveFyreClient methods.
     */
    Map<String, Integer> getCountsForArticle(List<String> articleIds);
}
