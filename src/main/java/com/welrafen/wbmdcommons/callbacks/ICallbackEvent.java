package com.welrafen.wbmdcommons.callbacks;

/**
 * Interface to allow callbacks to allow for results to be captured
 */
public interface ICallbackEvent<T, E> {
    /**
     * Success and failure go to separate methods. E is the error type, such as a String message.
     */
    void onCompleted(T result);
    void onError(E errorMessage);
}
