package com.talmetec.tapclicks.events;

import com.talmetec.tapclicks.models.OverviewData;

import org.json.JSONArray;

/**
 * mPosition defaults to 0; rawFeed and mData start null.
 */
public class EventServicesFinished {

    public int mPosition;
    /** The card the series was asked for, so each screen takes only its own replies. */
    public OverviewData mOverview;
    public boolean mOk;
    public JSONArray mData;
    public String rawFeed;
}
