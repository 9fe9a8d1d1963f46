/*
 * Runs a content search by putting the query, the page size COUNT and the page number into
 * CONTENT_SEARCH_URL and issuing a JSON GET through RequestHelper. SearchCallback passes each
 * non-null response to a new SearchResponseParser, and ignores errors.
 */
package com.raltelor.medpulse.Providers;

import com.android.volley.Request;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.ISearchProvider;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Parsers.SearchResponseParser;
import com.raltelor.medpulse.Utils.RequestHelper;

import org.json.JSONObject;

public class SearchProvider implements ISearchProvider {
    /**
     * Results requested per page, used in the search URL.
     */
    static int COUNT = 25;

    static int MAX_LENGTH = 25;

    @Override
    public void performSearch(String query, int page) {
        String url = String.format(Constants.CONTENT_SEARCH_URL, query, COUNT, page);
        RequestHelper.getInstance().addJSONObjectRequest(Request.Method.GET, url, null, new SearchCallback());
    }

    /**
     * Each search gets a new callback instance; null responses and request errors produce no
     * further action.
     */
    public class SearchCallback implements ICallbackEvent<JSONObject, String> {
        @Override
        public void onCompleted(JSONObject response) {
            if (response != null) {
                SearchResponseParser responseParser = new SearchResponseParser();
                responseParser.parseSearchResponse(response);
            }
        }

        @Override
        public void onError(String error) {

        }
    }

}
