package com.talmetec.tapclicks.events;

import com.talmetec.tapclicks.models.DashboardData;

import org.json.JSONObject;

/**
 * mPosition defaults to 0 when the sender leaves it unset.
 */
public class EventMediaWidgetFinished {

    public int mPosition;
    /** The card the content was asked for, so a reply for a card no longer shown is told apart. */
    public DashboardData mDashboard;
    public boolean mOk;
    public JSONObject mData;
    public String mDataText;
    public String rawFeed;
}
