/*
 * Application singleton that other classes reach through getInstance. At start-up it registers the
 * job creator; it builds one shared Volley queue the first time it is asked, and hands out
 * sans-serif typefaces by number.
 */
package com.talmetec.tapclicks;

import android.app.Application;
import android.graphics.Typeface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.talmetec.tapclicks.services.LeadsJobCreator;

/**
 * The application: one Volley queue for every request, the typefaces of FontTextView and the
 * toolbars, and the job manager with the app's jobs.
 */
public class TapClicksApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the application has been created.
     */
    private static TapClicksApp mInstance;

    private RequestQueue mRequestQueue;

    public static synchronized TapClicksApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        JobManager.create(this).addJobCreator(new LeadsJobCreator());
    }

    public RequestQueue getRequestQueue() {
        // Built lazily from the application context, so the queue is bound to the process and not
        // to whichever activity first asks for it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * 0 is the regular text face and 1 the bold one used for titles; any other type is the regular
     * face.
     */
    public Typeface getTypeFace(int type) {
        // A new Typeface object is created on each call; both faces come from the system
        // sans-serif family.
        return type == 1 ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }
}
