package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Request that delivers the raw bytes of the answer body.
 */
public class ByteRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;

    /**
     * @param method the request method, see {@link Request.Method}
     * @param url URL of the request
     * @param listener gets the body bytes
     * @param errorListener gets the error
     */
    public ByteRequest(int method, String url, Response.Listener<byte[]> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
