/*
 * Plain holder with public fields: success flag, an Activity, and lead id.
 */
package com.talmetec.tapclicks.events;

import android.app.Activity;

public class EventEditLeadFinished {

    public boolean mOk;
    public Activity mActivity;
    public String leadId;
}
