/*
 * Volley request that returns the raw response body as a byte array. Caching is turned off, and
 * the caller's params and headers are kept as maps that are never null. The response headers are
 * kept in a public field for callers to read after parsing.
 */
package com.talmetec.tapclicks.services;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class InputStreamVolleyRequest extends Request<byte[]> {
    private Map<String, String> mHeader;
    private Map<String, String> mParams;
    public Map<String, String> responseHeaders;
    private final Response.Listener<byte[]> mListener;

    public InputStreamVolleyRequest(int method, String mUrl ,Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params,
                                    HashMap<String, String> header
    ) {
        super(method, mUrl, errorListener);
        // Each call goes to the network rather than reusing a cached body.
        setShouldCache(false);
        mListener = listener;
        // Null maps become empty ones, so getParams and getHeaders never return null to Volley.
        if (params == null)
            mParams = new HashMap<String, String>();
        else
            mParams = params;

        if (header == null)
            mHeader = new HashMap<String, String>();
        else
            mHeader = header;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeader;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Stays null until a response has been parsed; it is written on Volley's worker thread.
        responseHeaders = response.headers;
        // The body bytes are passed through untouched; the cache entry is still derived from the
        // response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }


}
