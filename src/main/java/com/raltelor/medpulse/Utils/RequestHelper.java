/*
 * Keeps one Volley request queue, with no response cache and started at creation, behind a lazily
 * created singleton, and offers helpers that enqueue JSON, registration, Gson-mapped and string
 * requests. Each helper reports back through an ICallbackEvent, calling onCompleted with the
 * parsed result or onError with a message. A session cookie is shared through encrypted shared
 * preferences: string requests made with pParseCookie store the response's Set-Cookie values, and
 * the cookie-aware helpers copy the stored value into a Cookie request header. Requests tagged
 * with TAG can be dropped together through cancelPending.
 */
package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.GsonRequest;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.beltenex.logging.Trace;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import com.android.volley.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestHelper {

    /**
     * Also used as the request tag, so cancelPending reaches only the helpers that call
     * setTag(TAG).
     */
    private static final String TAG = RequestHelper.class.getSimpleName();

    private static RequestHelper mInstance;
    /**
     * Static and set once, from the application context passed by getInstance; getRequestQueue
     * builds the queue from it.
     */
    private static Context mContext;

    private RequestQueue mRequestQueue;


    /**
     * mRequestQueue is still null here, so getRequestQueue builds and starts the queue at
     * construction.
     */
    private RequestHelper(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * Creates the instance on first call from the application object, so the helper never holds an
     * Activity context.
     */
    public static synchronized RequestHelper getInstance() {
        if (mInstance == null)
            synchronized (RequestHelper.class) {
                mInstance = new RequestHelper(RaltelorApplication.get());
            }
        return mInstance;
    }

    /**
     * Lazy getter; after construction it returns the stored queue, or the one set through
     * setRequestQueue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            synchronized (RequestHelper.class) {
                mRequestQueue = newRequestQueue(mContext);
            }
        }
        return mRequestQueue;
    }

    /**
     * Builds a queue over HttpURLConnection (HurlStack) with no cache; callers get a queue that is
     * already running.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // A missing package entry is only logged, and the queue is built either way.
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, e.getMessage());
        }

        HurlStack hurlStack = new HurlStack();
        BasicNetwork network = new BasicNetwork(hurlStack);
        // NoCache means every request goes to the network; the per-request setShouldCache(false)
        // calls agree with this.
        RequestQueue queue = new RequestQueue(new NoCache(), network);

        // start launches the cache and network dispatcher threads; requests added to a queue that
        // was never started would sit unprocessed.
        queue.start();

        return queue;
    }


    /**
     * Replaces the queue used by all later helper calls; requests already on the old queue stay
     * there, and cancelPending no longer reaches them.
     */
    public void setRequestQueue(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }


    /**
     * Volley picks POST when requestBody is non-null and GET when it is null; no cookie is sent
     * and no tag is set, so cancelPending does not cancel it.
     */
    public void addJSONObjectRequest(String url, JSONObject requestBody, final ICallbackEvent<JSONObject, String> callback) {
        JsonObjectRequest request = new JsonObjectRequest(url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response){
                    if (callback != null) {
                        callback.onCompleted(response);
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.toString());
                }
            }
        });
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Same as the overload above plus a caller-chosen retry policy, but callback is called without
     * a null check, so callers must pass a non-null one.
     */
    public void addJSONObjectRequest(String url, JSONObject requestBody, RetryPolicy retryPolicy,
                                     final ICallbackEvent<JSONObject, String> callback) {
        JsonObjectRequest request = new JsonObjectRequest(url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onCompleted(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        });
        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * JSON array request that carries the stored session cookie; callback must be non-null since
     * both listeners call it directly.
     */
    public void addJSONArrayRequest(int method, String url, JSONArray requestBody, final ICallbackEvent<JSONArray, String> callback) {
        JsonArrayRequest request = new JsonArrayRequest(method, url, requestBody, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.onCompleted(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's base getHeaders returns an empty unmodifiable map, so headers are
                // copied into a TreeMap before anything is added.
                Map<String, String> headers = super.getHeaders();
                Map<String, String> newHeaders = new TreeMap<>();
                newHeaders.putAll(headers);
                // A failure reading the cookie is ignored here, so the request still goes out,
                // just without a Cookie header.
                try {
                    addSessionCookie(newHeaders);
                } catch (Exception e) {
                }
                return newHeaders;
            }
        };
        request.setShouldCache(false);
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    /**
     * Registration call that treats an HTTP success as a failure unless the body's status is 1,
     * and turns known error codes into user-facing text.
     */
    public void addRegistrationRequest(int method, String url, JSONObject requestBody, final ICallbackEvent<JSONObject, String> callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // handle error codes
                if (response.optInt("status") == 1) {
                    // success
                    callback.onCompleted(response);
                } else {
                    // A missing "status" reads as 0 with optInt and lands here; a missing
                    // "errorCode" reads as 0 and falls to the default case.
                    int errorCode = response.optInt("errorCode", 0);
                    String errorMessage;
                    switch (errorCode) {
                        case 101:
                            errorMessage = "Email address already registered.";
                            break;
                        // Codes 107 and 111 share the localized email-not-found message from
                        // resources.
                        case 107:
                        case 111:
                            errorMessage = RaltelorApplication.get().getString(R.string.login_forgot_password_emailnotfound);
                            break;
                        default:
                            String serverErrorDescription = response.optString("errorDescription");
                            // optString gives "" for a missing key, so a body without
                            // errorDescription yields "Error registering user".
                            errorMessage = Extensions.IsNullOrEmpty(serverErrorDescription) ? "Error registering user" : serverErrorDescription;
                            break;
                    }

                    callback.onError(errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> newHeaders = new TreeMap<>();
                newHeaders.putAll(headers);
                // Sent with every registration request and no session cookie is added, so it works
                // before any login.
                newHeaders.put("isEncrypted", "false");
                return newHeaders;
            }
        };
        request.setShouldCache(false);
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    public void addJSONObjectRequest(int method, String url, JSONObject requestBody, final ICallbackEvent<JSONObject, String> callback) {
        // Only a weak reference is kept, so a callback that nothing else references may be
        // collected before the response and its result silently dropped.
        final WeakReference<ICallbackEvent<JSONObject, String>> mRequestCallback = new WeakReference<>(callback);

        JsonObjectRequest request = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mRequestCallback.get() != null) {
                    mRequestCallback.get().onCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mRequestCallback.get() != null) {
                    mRequestCallback.get().onError(error.toString());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> newHeaders = new TreeMap<>();
                newHeaders.putAll(headers);
                try {
                    addSessionCookie(newHeaders);
                } catch (Exception e) {
                    // A cookie read failure fails the request: Volley reports it once, through
                    // onError on the main thread, and nothing is sent.
                    throw new AuthFailureError(e.getMessage());
                }
                return newHeaders;
            }
        };
        request.setShouldCache(false);
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    /**
     * Same request shape as the weak-reference helper, but with a strong callback and no Cookie
     * header.
     */
    public void addJSONObjectRequestNoCookie(int method, String url, JSONObject requestBody, final ICallbackEvent<JSONObject, String> callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.toString());
                }
            }
        });
        request.setShouldCache(false);
        request.setTag(TAG);
        mRequestQueue.add(request);
    }


    /**
     * Gson-mapped request: headers are the stored cookie, then pHeaders, then a fixed JSON
     * Content-Type, each later step overriding earlier keys.
     */
    public <T> void addGSONObjectRequest(String url, final Map<String, String> pHeaders,
                                                final ICallbackEvent callbacks, Class<T> pClass) {
        GsonRequest<T> request = new GsonRequest<T>(url, pClass, null, new Response.Listener<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(T response) {
                if (callbacks != null) {
                    callbacks.onCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callbacks != null) {
                    callbacks.onError(error.toString());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> newHeaders = new TreeMap<>();
                newHeaders.putAll(headers);
                try {
                    addSessionCookie(newHeaders);
                    if(pHeaders != null){
                        // Added after addSessionCookie, so a "Cookie" entry in pHeaders replaces
                        // the stored cookie.
                        newHeaders.putAll(pHeaders);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, e.getMessage());
                }
                // Put last, so it wins over any Content-Type in pHeaders.
                newHeaders.put("Content-Type", "application/json; charset=utf-8");
                return newHeaders;
            }
        };
        request.setShouldCache(false);
        // 5000 ms timeout, one retry, multiplier 1: the retry timeout grows by 5000 × 1, so the
        // second attempt waits 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    public void addStringRequest(int method, String url, final Map<String, String> postParams,
                                 final Map<String, String> pHeaders, final ICallbackEvent event) {
        // Defaults pParseCookie to false, so plain string requests never overwrite the stored
        // session cookie.
        addStringRequest(method, url, postParams, pHeaders, false, event);
    }

    /***
     * Add a new string request on the Volley Request Queue
     *
     * @param method
     * @param url
     * @param postParams
     * @param pHeaders
     * @param pParseCookie e.g. true if a Login should save Session Cookie
     * @param callbacks
     */
    public synchronized void addStringRequest(
            int method, String url, final Map<String, String> postParams,
            final Map<String, String> pHeaders, final boolean pParseCookie, final ICallbackEvent callbacks) {
        // Both listeners null-check callbacks; the raw ICallbackEvent type lets onCompleted
        // receive the response String.
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        if (callbacks != null) {
                            callbacks.onCompleted(responseString);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callbacks != null) {
                    callbacks.onError(error.toString());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                Map<String, String> newHeaders = new TreeMap<>();
                newHeaders.putAll(headers);
                try {
                    addSessionCookie(newHeaders);
                    if (pHeaders != null) {
                        newHeaders.putAll(pHeaders);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, e.getMessage());
                }
                return newHeaders;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes these as the body for POST and PUT; null sends no body.
                return postParams;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before the response is delivered, and only when
                // the caller asked to capture the cookie.
                if (pParseCookie) {
                    if (response.allHeaders != null && !response.allHeaders.isEmpty()) {
                        checkSessionCookie(response.allHeaders.toArray(new Header[0]));
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        request.setTag(TAG);
        mRequestQueue.add(request);
    }



    /**
     * Joins every Set-Cookie value with a trailing ";", for example "a=1; Path=/" and "b=2" give
     * "a=1; Path=/;b=2;", attributes included; read and save errors are swallowed.
     */
    private final void checkSessionCookie(Header[] headers) {
        try {
            StringBuilder cookies = new StringBuilder();
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                    cookies.append(header.getValue() + ";");
                }
            }
            saveSessionCookie(cookies.toString());
        } catch (Exception e) {
        }
    }

    public final void saveSessionCookie(String cookies) throws Exception {
        // An empty string, as when the response has no Set-Cookie header, leaves the previously
        // stored cookie in place.
        if (cookies.length() > 0) {
            SharedPreferenceProvider.get().saveEncrypted("pref_cookie", cookies);
        }
    }

    /**
     * Adds the stored cookie only when it is non-empty and no "Cookie" key exists yet; TreeMap
     * keys compare case-sensitively, so a "cookie" key does not count.
     */
    private final void addSessionCookie(Map<String, String> pHeaders) throws Exception {
        String cookies = SharedPreferenceProvider.get().getDecrypted("pref_cookie", "");
        if (cookies.length() > 0)
            if (!pHeaders.containsKey("Cookie"))
                pHeaders.put("Cookie", cookies);
    }


    /**
     * Cancels only TAG-tagged requests on the current queue; the two addJSONObjectRequest
     * overloads without a method argument set no tag and keep running.
     */
    public void cancelPending() {
        mRequestQueue.cancelAll(TAG);
    }
}
