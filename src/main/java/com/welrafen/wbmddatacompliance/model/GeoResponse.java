package com.welrafen.wbmddatacompliance.model;

import com.google.gson.annotations.SerializedName;

/**
 * Current shape of the geo answer: the edge location fields sit in a nested "data" object.
 */
public class GeoResponse {

    @SerializedName("data")
    private GeoResponseData mData;

    public GeoResponseData getData() {
        return mData;
    }
}
