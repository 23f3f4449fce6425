package com.talmetec.tapclicks.events;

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
    public String dashboardId;
}
