/*
 * Downloads audio bytes over HTTP with Volley and saves them as the app-private file audio.mp3,
 * then reports the outcome on the default EventBus. Each method builds an
 * InputStreamVolleyRequest, sets the same retry policy and hands it to the app-wide request queue,
 * so both return before any download finishes. getRailsAudio differs from downloadAudio only in
 * sending a cookie header. Both write to the same file name, so a later download overwrites an
 * earlier one. Every request ends with one EventDownloadFinished whose mOk says whether the file
 * was written.
 */
package com.talmetec.tapclicks.services;

import android.content.Context;

import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.events.EventDownloadFinished;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.util.HashMap;

public class DownloadService {
    /**
     * With a backoff multiplier of 1.0, Volley adds the current timeout to itself on each retry,
     * so the attempts wait 8000, 16000, 32000 and 64000 ms.
     */
    private static final int TIMEOUT = 8000;
    private static final int RETRIES = 3;

    /*
     * Fetch some audio from URL
    */

    public static void downloadAudio(final Context mContext, final String mURL) {

                // No params and no extra headers are passed; the request replaces both nulls with
                // empty maps.
                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET,
                        mURL, new Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] response) {
                        EventDownloadFinished eventResponse = new EventDownloadFinished();
                        // Starts as failure, so a null body or a failed open or write is reported
                        // as not OK.
                        eventResponse.mOk = false;

                        if (response != null) {
                            try {
                                // Closed on every path, a failed write included.
                                try (FileOutputStream outputStream = mContext.openFileOutput("audio.mp3", Context.MODE_PRIVATE)) {
                                    outputStream.write(response);
                                }

                                // Set only once the write has finished and the stream is closed
                                // without an exception.
                                eventResponse.mOk = true;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // Posted outside the try block, so subscribers hear about success and
                        // about local write failures alike.
                        EventBus.getDefault().post(eventResponse);

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Network errors produce the same failure event as a failed write, so
                        // subscribers cannot tell the two apart.
                        EventDownloadFinished eventResponse = new EventDownloadFinished();
                        eventResponse.mOk = false;
                        EventBus.getDefault().post(eventResponse);

                    }
                }, null, null);

                // add it to the RequestQueue
                request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                        RETRIES, 1.0f));
                // The request only queues here; the listeners above run later, when Volley
                // delivers the response.
                TapClicksApp.getInstance().addToRequestQueue(request);

    }

    public static void getRailsAudio(final Context mContext, final String mURL, String token) {

            HashMap<String, String> mHeaders = new HashMap<String, String>();
            // The token is sent unchanged as the whole cookie header value.
            mHeaders.put("cookie", token);

            // Same flow as downloadAudio, but the header map is passed so the cookie goes with
            // every retry.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET,
                    mURL, new Response.Listener<byte[]>() {

                @Override
                public void onResponse(byte[] response) {
                    EventDownloadFinished eventResponse = new EventDownloadFinished();
                    eventResponse.mOk = false;

                    if (response != null) {
                        try {
                            // Closed on every path, a failed write included.
                            try (FileOutputStream outputStream = mContext.openFileOutput("audio.mp3", Context.MODE_PRIVATE)) {
                                outputStream.write(response);
                            }

                            eventResponse.mOk = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    EventBus.getDefault().post(eventResponse);

                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    EventDownloadFinished eventResponse = new EventDownloadFinished();
                    eventResponse.mOk = false;
                    EventBus.getDefault().post(eventResponse);

                }
            }, null, mHeaders);

            // add it to the RequestQueue
            request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                    RETRIES, 1.0f));
            TapClicksApp.getInstance().addToRequestQueue(request);

    }





}
