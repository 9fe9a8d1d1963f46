/*
 * Holds one geolocation record as plain strings, filled by Gson from a JSON object whose lowercase
 * keys are bound to the m-prefixed fields through SerializedName. Gson writes the fields directly
 * by reflection, so the getters and setters play no part in parsing; they only give callers read
 * and write access afterwards. No field is checked or converted, so every value, numeric ones
 * included, stays exactly as the server sent it, and any key absent from the JSON leaves its field
 * null.
 */
package com.welrafen.wbmddatacompliance.model;

import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null until Gson
 * or a setter assigns it.
 */
public class GeoResponseData {

    /**
     * Each SerializedName value must match the JSON key exactly, case included; renaming a Java
     * field is harmless, but changing an annotation string makes that field stay null.
     */
    @SerializedName("edgeareacodes")
    private String mEdgeareacodes;
    @SerializedName("edgecity")
    private String mEdgecity;
    @SerializedName("edgecitycode")
    private String mEdgecitycode;
    @SerializedName("edgecityconf")
    private String mEdgecityconf;
    @SerializedName("edgeconnspeed")
    private String mEdgeconnspeed;
    @SerializedName("edgecontinentcode")
    private String mEdgecontinentcode;
    @SerializedName("edgecountry")
    private String mEdgecountry;
    @SerializedName("edgecountrycode")
    private String mEdgecountrycode;
    @SerializedName("edgecountryconf")
    private String mEdgecountryconf;
    @SerializedName("edgecounty")
    private String mEdgecounty;
    /**
     * The offset is stored as raw text, and no time arithmetic happens in this class.
     */
    @SerializedName("edgegmtoffset")
    private String mEdgegmtoffset;
    @SerializedName("edgeindst")
    private String mEdgeindst;
    /**
     * Latitude and longitude are kept as strings, so a caller needing numbers must parse them and
     * handle null or non-numeric text itself; for example a JSON value of "51.5" reaches
     * getEdgelatitude unchanged as that text.
     */
    @SerializedName("edgelatitude")
    private String mEdgelatitude;
    @SerializedName("edgelongitude")
    private String mEdgelongitude;
    @SerializedName("edgemetrocode")
    private String mEdgemetrocode;
    @SerializedName("edgepostalcode")
    private String mEdgepostalcode;
    @SerializedName("edgepostalconf")
    private String mEdgepostalconf;
    @SerializedName("edgeregion")
    private String mEdgeregion;
    @SerializedName("edgeregioncode")
    private String mEdgeregioncode;
    @SerializedName("edgeregionconf")
    private String mEdgeregionconf;
    @SerializedName("edgetimezonename")
    private String mEdgetimezonename;
    @SerializedName("edgetwolettercountry")
    private String mEdgetwolettercountry;
    /**
     * ip and transid are the only keys here without the edge prefix; their annotations must still
     * match the JSON exactly.
     */
    @SerializedName("ip")
    private String mIp;
    @SerializedName("transid")
    private String mTransid;

    /**
     * Getters return the stored reference as is, which is null when the key was missing or null in
     * the JSON, so callers must check before use.
     */
    public String getEdgeareacodes() {
        return mEdgeareacodes;
    }

    /**
     * Setters assign without validation and accept null, overwriting whatever Gson parsed; the
     * capitalised parameter names refer only to the argument.
     */
    public void setEdgeareacodes(String Edgeareacodes) {
        this.mEdgeareacodes = Edgeareacodes;
    }

    public String getEdgecity() {
        return mEdgecity;
    }

    public void setEdgecity(String Edgecity) {
        this.mEdgecity = Edgecity;
    }

    public String getEdgecitycode() {
        return mEdgecitycode;
    }

    public void setEdgecitycode(String Edgecitycode) {
        this.mEdgecitycode = Edgecitycode;
    }

    public String getEdgecityconf() {
        return mEdgecityconf;
    }

    public void setEdgecityconf(String Edgecityconf) {
        this.mEdgecityconf = Edgecityconf;
    }

    public String getEdgeconnspeed() {
        return mEdgeconnspeed;
    }

    public void setEdgeconnspeed(String Edgeconnspeed) {
        this.mEdgeconnspeed = Edgeconnspeed;
    }

    public String getEdgecontinentcode() {
        return mEdgecontinentcode;
    }

    public void setEdgecontinentcode(String Edgecontinentcode) {
        this.mEdgecontinentcode = Edgecontinentcode;
    }

    public String getEdgecountry() {
        return mEdgecountry;
    }

    public void setEdgecountry(String Edgecountry) {
        this.mEdgecountry = Edgecountry;
    }

    public String getEdgecountrycode() {
        return mEdgecountrycode;
    }

    public void setEdgecountrycode(String Edgecountrycode) {
        this.mEdgecountrycode = Edgecountrycode;
    }

    public String getEdgecountryconf() {
        return mEdgecountryconf;
    }

    public void setEdgecountryconf(String Edgecountryconf) {
        this.mEdgecountryconf = Edgecountryconf;
    }

    public String getEdgecounty() {
        return mEdgecounty;
    }

    public void setEdgecounty(String Edgecounty) {
        this.mEdgecounty = Edgecounty;
    }

    public String getEdgegmtoffset() {
        return mEdgegmtoffset;
    }

    public void setEdgegmtoffset(String Edgegmtoffset) {
        this.mEdgegmtoffset = Edgegmtoffset;
    }

    public String getEdgeindst() {
        return mEdgeindst;
    }

    public void setEdgeindst(String Edgeindst) {
        this.mEdgeindst = Edgeindst;
    }

    public String getEdgelatitude() {
        return mEdgelatitude;
    }

    /**
     * Storing a new latitude does not touch longitude, so keeping the pair consistent is up to the
     * caller.
     */
    public void setEdgelatitude(String Edgelatitude) {
        this.mEdgelatitude = Edgelatitude;
    }

    public String getEdgelongitude() {
        return mEdgelongitude;
    }

    public void setEdgelongitude(String Edgelongitude) {
        this.mEdgelongitude = Edgelongitude;
    }

    public String getEdgemetrocode() {
        return mEdgemetrocode;
    }

    public void setEdgemetrocode(String Edgemetrocode) {
        this.mEdgemetrocode = Edgemetrocode;
    }

    public String getEdgepostalcode() {
        return mEdgepostalcode;
    }

    public void setEdgepostalcode(String Edgepostalcode) {
        this.mEdgepostalcode = Edgepostalcode;
    }

    public String getEdgepostalconf() {
        return mEdgepostalconf;
    }

    public void setEdgepostalconf(String Edgepostalconf) {
        this.mEdgepostalconf = Edgepostalconf;
    }

    public String getEdgeregion() {
        return mEdgeregion;
    }

    public void setEdgeregion(String Edgeregion) {
        this.mEdgeregion = Edgeregion;
    }

    public String getEdgeregioncode() {
        return mEdgeregioncode;
    }

    public void setEdgeregioncode(String Edgeregioncode) {
        this.mEdgeregioncode = Edgeregioncode;
    }

    public String getEdgeregionconf() {
        return mEdgeregionconf;
    }

    public void setEdgeregionconf(String Edgeregionconf) {
        this.mEdgeregionconf = Edgeregionconf;
    }

    public String getEdgetimezonename() {
        return mEdgetimezonename;
    }

    public void setEdgetimezonename(String Edgetimezonename) {
        this.mEdgetimezonename = Edgetimezonename;
    }

    public String getEdgetwolettercountry() {
        return mEdgetwolettercountry;
    }

    public void setEdgetwolettercountry(String Edgetwolettercountry) {
        this.mEdgetwolettercountry = Edgetwolettercountry;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String Ip) {
        this.mIp = Ip;
    }

    /**
     * Returns the transid text untouched; like every field here it is null if the response lacked
     * that key.
     */
    public String getTransid() {
        return mTransid;
    }

    /**
     * Replaces only the transid value, with no checks, and links it to no other field.
     */
    public void setTransid(String Transid) {
        this.mTransid = Transid;
    }

}
