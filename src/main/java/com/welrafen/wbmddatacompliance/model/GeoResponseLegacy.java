package com.welrafen.wbmddatacompliance.model;

import com.google.gson.annotations.SerializedName;

/**
 * Legacy shape of the geo answer: the edge location fields at the top level of the body.
 */
public class GeoResponseLegacy {

    @SerializedName("edgecontinentcode")
    private String mEdgecontinentcode;
    @SerializedName("edgecountrycode")
    private String mEdgecountrycode;
    @SerializedName("ip")
    private String mIp;

    public String getEdgecontinentcode() {
        return mEdgecontinentcode;
    }

    public String getEdgecountrycode() {
        return mEdgecountrycode;
    }

    public String getIp() {
        return mIp;
    }
}
