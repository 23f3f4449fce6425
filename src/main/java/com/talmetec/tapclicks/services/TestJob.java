/*
 * One-off job that fetches yesterday's leads through Webservices with the stored token and widget
 * id. testSchedule starts it at once and returns the new job id.
 */
package com.talmetec.tapclicks.services;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talmetec.tapclicks.Constants;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class TestJob extends Job {
    public static final String TAG = "TestJob";


    @NonNull
    @Override
    protected Result onRunJob(Params params) {


        Log.i("Test Job","RunningJob");

        String userToken = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(Constants.TOKEN,"");
        String widgetId = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(Constants.WIDGET_ID,"");
        Webservices.getYesterdayLeads(getContext(),userToken,widgetId);
        return Result.SUCCESS;
    }

    public static int testSchedule() {
        // setUpdateCurrent replaces a pending TestJob with the same tag rather than adding a
        // second one.
        return new JobRequest.Builder(TestJob.TAG)
                .setUpdateCurrent(true)
                .startNow()
                .build()
                .schedule();
    }


}
