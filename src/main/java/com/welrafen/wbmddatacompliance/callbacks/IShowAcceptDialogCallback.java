package com.welrafen.wbmddatacompliance.callbacks;

/**
 * Callback for checking if prompt should be shown
 */
public interface IShowAcceptDialogCallback {

    /**
     * Receives true when the acceptance prompt should be shown.
     */
    void shouldShowAcceptancePromptResult(boolean shouldShowResult);

}
