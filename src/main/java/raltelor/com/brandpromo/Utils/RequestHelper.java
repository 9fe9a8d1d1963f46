/*
 * A lazily created, process-wide singleton that owns one Volley RequestQueue, built on the
 * application context. The add methods wrap the caller's ICallbackEvent in Volley listeners, merge
 * the caller's headers with Volley's defaults, and enqueue the request. Success delivers the
 * parsed JSON or raw bytes, and failure delivers the VolleyError text as a string.
 */
package raltelor.com.brandpromo.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteRequest;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.beltenex.logging.Trace;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

public class RequestHelper {
	private static final String TAG = "RequestHelper";
	private static RequestHelper mInstance;
	private RequestQueue mRequestQueue;
	/**
	 * Static so that newRequestQueue, reached through getRequestQueue, can use it; it holds the
	 * application context, not the caller's.
	 */
	private static Context mContext;

	private RequestHelper(Context context) {
		mContext = context.getApplicationContext();
		mRequestQueue = getRequestQueue();
	}

	/**
	 * Only the first caller's context is used, and later context arguments are ignored. Because
	 * the method is synchronized, concurrent first calls still build a single instance.
	 */
	public static synchronized RequestHelper getInstance(Context context) {

		if (mInstance == null) {
			synchronized (RequestHelper.class) {
				mInstance = new RequestHelper(context);
			}
		}
		return mInstance;
	}

	/**
	 * Builds the queue on first use, so a queue cleared to null is rebuilt on the next call.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			synchronized (RequestHelper.class) {
				mRequestQueue = newRequestQueue(mContext);
			}
		}
		return mRequestQueue;
	}

	public static RequestQueue newRequestQueue(Context context) {

		String packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			packageName += "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}

		HurlStack stack = new HurlStack();

		Network network = new BasicNetwork(stack);

		// NoCache sends every request to the network, and start() launches the dispatcher threads
		// so added requests run with no further call.
		RequestQueue queue = new RequestQueue(new NoCache(), network);
		queue.start();

		return queue;
	}

	/**
	 * Replaces the queue that later add calls will use.
	 */
	public void setRequestQueue(RequestQueue mRequestQueue) {
		this.mRequestQueue = mRequestQueue;
	}

	public void addJSONObjectRequest(int method, String url, JSONObject object,
			Map<String, String> customHeaders,
			ICallbackEvent<JSONObject, String> callbacks) {
		JsonObjectRequest jsonRequest = getJsonObjectRequest(method,
				url, object, customHeaders, callbacks);
		mRequestQueue.add(jsonRequest);
	}

	public void addbyteRequest(int method, String url, JSONObject object,
			final Map<String, String> customHeaders, RetryPolicy retryPolicy,
			final ICallbackEvent<byte[], String> callbacks) {
		// Callbacks may be null; responses and errors are then dropped silently.
		ByteRequest jsonRequest = new ByteRequest(method, url,
				new Response.Listener<byte[]>() {

					@Override
					public void onResponse(byte[] response) {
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

				}

		) {
			@Override public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();

				try {
					if (customHeaders != null) {

						// The default headers are copied into the caller's map, so a default
						// overrides a custom header with the same name, and the caller's own map
						// is changed and returned.
						customHeaders.putAll(headers);
					}

				} catch (Exception e) {
					if (callbacks != null) {
						callbacks.onError(e.getMessage());
					}
				}

				return customHeaders != null ? customHeaders : headers;
			}

			@Override public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override public byte[] getBody() throws AuthFailureError {
				// The body is the JSON text encoded as UTF-8; a null object sends no body.
				return object != null ? object.toString().getBytes(Charset.forName("utf-8")) : null;
			}
		};

		// Unlike the JSON path, this request uses the caller's retry policy.
		jsonRequest.setRetryPolicy(retryPolicy);
		mRequestQueue.add(jsonRequest);
	}

	private JsonObjectRequest getJsonObjectRequest(int method, String url,
			JSONObject object, final Map<String, String> customHeaders,
			final ICallbackEvent<JSONObject, String> callback) {
		// The JSON object is sent as the request body and the response is parsed into a JSONObject
		// before reaching the callback.
		return new JsonObjectRequest(method, url,
				object, new Response.Listener<JSONObject>() {

					@Override public void onResponse(JSONObject response) {
						Trace.v(TAG, "Got resposne");

						if (callback != null) {
							callback.onCompleted(response);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Trace.e(TAG, "Got Error. Check volley logs");
						if (callback != null) {
							callback.onError(error.toString());
						}

					}

				}

		) {
			@Override public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();

				try {
					if (customHeaders != null) {

						// Same merge as in addbyteRequest: defaults overwrite same-named custom
						// headers, and the caller's map is modified.
						customHeaders.putAll(headers);

					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e.getMessage());
					}
				}

				return customHeaders != null ? customHeaders : headers;
			}
		};
	}

}
