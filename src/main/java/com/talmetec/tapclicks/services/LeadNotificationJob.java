/*
 * Daily job that asks Webservices for the previous day's leads, using the token and widget id
 * stored in default shared preferences. schedule registers it to run once a day between 08:00 and
 * 10:00 while the device has a network connection. testSchedule runs it once at once, and cancel
 * removes a job by the id the scheduling calls return.
 */
package com.talmetec.tapclicks.services;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talmetec.tapclicks.Constants;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class LeadNotificationJob extends DailyJob {
    public static final String TAG = "LeadNotificationJob";



    @NonNull
    @Override
    protected DailyJobResult onRunDailyJob(Params params) {

        Log.i("Daily Job","RunningJob");

        // A missing token or widget id reads as an empty string and is still passed on.
        String userToken = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(Constants.TOKEN,"");
        String widgetId = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(Constants.WIDGET_ID,"");
        Webservices.getYesterdayLeads(getContext(),userToken,widgetId);
        // Reports success whatever the web call does, since getYesterdayLeads is only started
        // here.
        return DailyJobResult.SUCCESS;
    }

    public static int schedule() {
        // The two durations are offsets from midnight: start at 8 hours, end at 10 hours.
        return DailyJob.schedule(new JobRequest.Builder(LeadNotificationJob.TAG)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED),
                TimeUnit.HOURS.toMillis(8),TimeUnit.HOURS.toMillis(10));
    }

    public static int testSchedule() {
        // Runs one time at once, with no network requirement.
        return DailyJob.startNowOnce(new JobRequest.Builder(LeadNotificationJob.TAG)
                );
    }


    public static void cancel(int jobId) {
        JobManager.instance().cancel(jobId);

    }

}
