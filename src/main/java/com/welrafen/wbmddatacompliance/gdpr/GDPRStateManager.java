package com.welrafen.wbmddatacompliance.gdpr;

import android.content.Context;

import com.welrafen.wbmdcommons.logging.Trace;
import com.welrafen.wbmddatacompliance.callbacks.IEuCallback;
import com.welrafen.wbmddatacompliance.callbacks.IShowAcceptDialogCallback;
import com.welrafen.wbmddatacompliance.http.GeoServiceClient;
import com.welrafen.wbmddatacompliance.sharepreferences.SharedPreferenceManager;

/**
 * Decides whether the data acceptance prompt must be shown: always while the debug override is
 * set, never once accepted, otherwise when the visitor is located in the EU. The location is
 * looked up once and kept; a failed lookup is retried on the next check.
 */
public class GDPRStateManager {

    private static final String TAG = "GDPRStateManager";
    private Context mContext;

    public GDPRStateManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Answers through the callback, at once when the state already decides, otherwise after the
     * geo lookup (on the main thread). A failed lookup does not block the app: it answers false.
     */
    public void shouldShowAcceptancePrompt(final IShowAcceptDialogCallback callback) {
        final GDPRState state = GDPRState.getInstance(mContext);
        if (state.isForceShowOverride()) {
            callback.shouldShowAcceptancePromptResult(true);
        } else if (state.isAccepted()) {
            callback.shouldShowAcceptancePromptResult(false);
        } else if (state.isGeoLocated()) {
            callback.shouldShowAcceptancePromptResult(state.isGeoCodeEU());
        } else {
            new GeoServiceClient().checkIsEU(new IEuCallback() {
                @Override
                public void onIsEuResponse(boolean isEU) {
                    state.setGeoLocated(true);
                    state.setGeoCodeEU(isEU);
                    new SharedPreferenceManager().saveGDRPState(state, mContext);
                    callback.shouldShowAcceptancePromptResult(isEU);
                }

                @Override
                public void onError() {
                    Trace.w(TAG, "Visitor location unknown; the prompt is not shown this time");
                    callback.shouldShowAcceptancePromptResult(false);
                }
            });
        }
    }
}
