package com.beltenex.wbmdproffesionalauthentication.providers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.keychain.KeychainManager;
import com.beltenex.wbmdproffesionalauthentication.utilities.AuthComponentConstants;
import com.beltenex.wbmdproffesionalauthentication.utilities.VolleyErrorConverter;
import com.beltenex.wbmdprofessionalenvironmentswitcher.ProfEnvironmentManager;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentNames;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;
import com.welrafen.wbmdcommons.extensions.StringExtensions;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the professional account in and out against the sign-in service. The session token of
 * the last sign-in is kept in the KeychainManager; a stored token means the user is logged in.
 */
public class AccountProvider {

    private static final String TAG = "AccountProvider";
    private static final String KEY_SESSION_TOKEN = "auth_session_token";
    private static final int TIMEOUT_MS = 10000;

    private static RequestQueue sRequestQueue;

    static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public static boolean isUserLoggedIn(Context context) {
        return StringExtensions.isNotEmpty(KeychainManager.getValueFromKeychain(context, KEY_SESSION_TOKEN));
    }

    /**
     * Signs in with user name and password. On success the session is stored, the login broadcast
     * carries the service's answer to the app and the callback gets it too; on failure the app
     * gets the failure broadcast and the callback an exception whose message can be shown and
     * whose cause is the VolleyError.
     */
    public static void signIn(Context context, String username, String password,
                              ICallbackEvent<JSONObject, Exception> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        postLogin(context, params, true, callback);
    }

    /**
     * Renews the stored session without asking the user. A refused session (or none stored)
     * gives an exception whose cause is an AuthFailureError. No broadcast is sent.
     */
    public static void signIn(Context context, ICallbackEvent<Object, Exception> callback) {
        String token = KeychainManager.getValueFromKeychain(context, KEY_SESSION_TOKEN);
        if (StringExtensions.isNullOrEmpty(token)) {
            callback.onError(new Exception("No stored session", new AuthFailureError()));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("token", token);
        postLogin(context, params, false, callback);
    }

    /**
     * Forgets the stored session.
     */
    public static void logOut(Context context) {
        KeychainManager.saveToKeychain(context, KEY_SESSION_TOKEN, null);
    }

    private static void postLogin(Context context, final Map<String, String> params, final boolean broadcast,
                                  final ICallbackEvent<? super JSONObject, Exception> callback) {
        final Context appContext = context.getApplicationContext();
        String url = ProfEnvironmentManager.getUrl(appContext, EnvironmentNames.LOGIN_URL);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    fail(appContext, broadcast, response, new Exception("Unknown Error", e), callback);
                    return;
                }
                String token = json.optString("token");
                if (json.optInt("status") == 0 || StringExtensions.isNullOrEmpty(token)) {
                    fail(appContext, broadcast, response, new Exception(json.optString("errorMessage", "Unknown Error")), callback);
                    return;
                }
                KeychainManager.saveToKeychain(appContext, KEY_SESSION_TOKEN, token);
                if (broadcast) {
                    sendLoginBroadcast(appContext, AuthComponentConstants.LOGIN_SUCCESS, response);
                }
                callback.onCompleted(json);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String body = null;
                String message = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    try {
                        message = new JSONObject(body).optString("errorMessage", null);
                    } catch (JSONException e) {
                        // not the service's error JSON
                    }
                }
                if (StringExtensions.isNullOrEmpty(message)) {
                    message = VolleyErrorConverter.exceptionToMessage(new Exception(error.toString()));
                }
                fail(appContext, broadcast, body, new Exception(message, error), callback);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A sign-in is posted once; a retry would repeat the credentials after a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        getRequestQueue(appContext).add(request);
    }

    private static void fail(Context context, boolean broadcast, String body, Exception error,
                             ICallbackEvent<? super JSONObject, Exception> callback) {
        Trace.e(TAG, "Sign-in failed: " + error.getMessage());
        if (broadcast) {
            sendLoginBroadcast(context, AuthComponentConstants.LOGIN_FAIL, body);
        }
        callback.onError(error);
    }

    private static void sendLoginBroadcast(Context context, String status, String data) {
        Intent intent = new Intent(AuthComponentConstants.EXTRA_LOGIN_BROADCAST);
        intent.putExtra(AuthComponentConstants.LOGIN_STATUS, status);
        intent.putExtra(AuthComponentConstants.EXTRA_LOGIN_DATA, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
