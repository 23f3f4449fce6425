package com.talmetec.tapclicks.events;

import com.talmetec.tapclicks.models.DashboardData;

import org.json.JSONArray;

/**
 * Unset strings stay null and mPosition stays 0; no constructor.
 */
public class EventServicesDashboardFinished {

    public boolean mOk;
    public JSONArray mData;
    public String url;
    public String parameters;
    public String rawFeed;
    public int mPosition;
    /** The card the data was asked for, so a reply for a card no longer shown is told apart. */
    public DashboardData mDashboard;
    public String dashboardId;
}
