package com.raltelor.medpulse.Models;

/**
 * Model class for LiveFyrePersona
 */
public class LiveFyrePersona {
    public String displayName;
    public String authToken;

    /**
     * The fields are public and start null, and this constructor leaves them unset, so callers
     * fill them one by one.
     */
    public LiveFyrePersona() {

    }
}
