/*
 * Two no-argument callbacks, one for scrolling down and one for scrolling up.
 */
package com.raltelor.medpulse.Interfaces;

public interface IScrollCallback {
    void onScrollDown();
    void onScrollUp();
}
