/*
 * Maps job tags to new job instances for the job manager.
 */
package com.talmetec.tapclicks.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class LeadsJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case LeadNotificationJob.TAG:
                return new LeadNotificationJob();
            case TestJob.TAG:
                return new TestJob();
            default:
                // Unknown tags yield null, so the job manager creates no job for them.
                return null;
        }
    }
}
