/*
 * Stand-in for the Appboy (Braze) Android SDK (com.appboy:android-sdk-base), which no registry
 * here serves: lets the app rewrite the address of Appboy's API.
 */
package com.appboy;

import android.net.Uri;

public interface IAppboyEndpointProvider {
    Uri getApiEndpoint(Uri appboyEndpoint);
}
