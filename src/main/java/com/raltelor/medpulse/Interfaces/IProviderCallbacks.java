package com.raltelor.medpulse.Interfaces;

/**
 * Interface with callback methods
 */
public interface IProviderCallbacks {
    <T> void onCompleted(T result);
    <T> void onError(T errorMessage);
}
