package com.welrafen.wbmddatacompliance.callbacks;

/**
 * Internal interface used to handle retrieval/call from the API
 */
public interface IEuCallback {

    /**
     * Method used to pass data back from call - async call
     * @param isEU
     */
    void onIsEuResponse(boolean isEU);

    /**
     * Method used on error
     */
    void onError();

}
