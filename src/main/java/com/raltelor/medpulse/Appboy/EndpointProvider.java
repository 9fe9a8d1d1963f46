/*
 * Rewrites the API endpoint that the Appboy SDK would use, keeping its scheme, path and query but
 * putting in a fixed host.
 */
package com.raltelor.medpulse.Appboy;

import android.net.Uri;

import com.appboy.IAppboyEndpointProvider;

public class EndpointProvider implements IAppboyEndpointProvider {
    @Override
    public Uri getApiEndpoint(Uri defaultApiEndpoint) {
        return defaultApiEndpoint
                .buildUpon()
                .authority("wyvern.iad.appboy.com")
                .build();
    }
}
