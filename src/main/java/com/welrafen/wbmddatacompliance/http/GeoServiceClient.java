/*
 * Asks the geo service where the visitor is and reduces the answer to one yes or no: is the
 * visitor under the GDPR. checkIsEU sends the current request, and a successful body without the
 * nested data object leads to checkIsEULegacy, which reads the top-level fields instead; both end
 * in isEU. The Retrofit service is built once, kept in a static field and shared by every
 * instance. Its callbacks are posted to the main thread, so IEuCallback runs there, and each
 * checkIsEU call ends in exactly one onIsEuResponse or onError.
 */
package com.welrafen.wbmddatacompliance.http;

import android.os.Handler;
import android.os.Looper;

import com.raltelor.medpulse.Utils.Constants;
import com.welrafen.wbmdcommons.logging.Trace;
import com.welrafen.wbmddatacompliance.callbacks.IEuCallback;
import com.welrafen.wbmddatacompliance.model.GeoResponse;
import com.welrafen.wbmddatacompliance.model.GeoResponseData;
import com.welrafen.wbmddatacompliance.model.GeoResponseLegacy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for IGeoService: asks where the visitor is and answers through IEuCallback on
 * the main thread whether the visitor falls under the GDPR.
 */
public class GeoServiceClient {

    private static final String TAG = "GeoServiceClient";
    /**
     * The base URL ends with a slash, which Retrofit requires when the base URL has a path;
     * without it the builder throws.
     */
    private static final String BASE_URL = Constants.SERVER + "/geo/";
    private static final String CONTINENT_EUROPE = "EU";

    /**
     * Countries under the GDPR that an edge may report outside the "EU" continent code: the
     * member states, the rest of the EEA and the United Kingdom.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    private static IGeoService sService;

    /**
     * Synchronized so that concurrent first calls build a single service; every later call returns
     * the stored one.
     */
    private static synchronized IGeoService getService() {
        if (sService == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers go to the main thread, where the callers start activities.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Posting to a Handler on the main looper runs every Retrofit callback
                            // there, onResponse and onFailure alike.
                            mainHandler.post(command);
                        }
                    })
                    .build();
            sService = retrofit.create(IGeoService.class);
        }
        return sService;
    }

    /**
     * Looks the visitor up; a body without the "data" object is read again in the legacy shape.
     */
    public void checkIsEU(final IEuCallback callback) {
        getService().makeVisitorEURequest().enqueue(new Callback<GeoResponse>() {
            @Override
            public void onResponse(Call<GeoResponse> call, Response<GeoResponse> response) {
                GeoResponse body = response.body();
                // A non-2xx status or an empty body counts as an error, and the legacy request is
                // not tried.
                if (!response.isSuccessful() || body == null) {
                    Trace.e(TAG, "Geo lookup failed with HTTP " + response.code());
                    callback.onError();
                } else if (body.getData() == null) {
                    // A successful body with no data object is taken to be the legacy shape and
                    // requested again; that answer goes to the same callback.
                    checkIsEULegacy(callback);
                } else {
                    GeoResponseData data = body.getData();
                    callback.onIsEuResponse(isEU(data.getEdgecontinentcode(), data.getEdgecountrycode()));
                }
            }

            @Override
            public void onFailure(Call<GeoResponse> call, Throwable t) {
                Trace.e(TAG, "Geo lookup failed", t);
                callback.onError();
            }
        });
    }

    private void checkIsEULegacy(final IEuCallback callback) {
        getService().makeVisitorEULegacyRequest().enqueue(new Callback<GeoResponseLegacy>() {
            @Override
            public void onResponse(Call<GeoResponseLegacy> call, Response<GeoResponseLegacy> response) {
                GeoResponseLegacy body = response.body();
                if (!response.isSuccessful() || body == null) {
                    callback.onError();
                } else {
                    callback.onIsEuResponse(isEU(body.getEdgecontinentcode(), body.getEdgecountrycode()));
                }
            }

            @Override
            public void onFailure(Call<GeoResponseLegacy> call, Throwable t) {
                Trace.e(TAG, "Legacy geo lookup failed", t);
                callback.onError();
            }
        });
    }

    /**
     * The continent code "EU" matches in any case; otherwise the country decides. For example,
     * ("eu", null) gives true, ("AS", "gb") gives true after upper-casing, and (null, null) gives
     * false, since equalsIgnoreCase(null) is false.
     */
    private static boolean isEU(String continentCode, String countryCode) {
        if (CONTINENT_EUROPE.equalsIgnoreCase(continentCode)) {
            return true;
        }
        return countryCode != null && GDPR_COUNTRIES.contains(countryCode.toUpperCase());
    }
}
