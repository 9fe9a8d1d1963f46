package com.welrafen.wbmddatacompliance.http;

import com.welrafen.wbmddatacompliance.model.GeoResponse;
import com.welrafen.wbmddatacompliance.model.GeoResponseLegacy;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

/**
 * This is the interface used for getting data from the API
 */
public interface IGeoService {

    //This is the legacy request
    @GET("api/directories/service.svc/location/Europe")
    @Headers("Accept: application/json")
    Call<GeoResponseLegacy> makeVisitorEULegacyRequest();

    /**
     * This hits the same endpoint as the legacy request; only the model Gson maps the JSON into
     * differs.
     */
    @GET("api/directories/service.svc/location/Europe")
    @Headers("Accept: application/json")
    Call<GeoResponse> makeVisitorEURequest();
}
