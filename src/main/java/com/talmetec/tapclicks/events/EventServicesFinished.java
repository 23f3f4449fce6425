package com.talmetec.tapclicks.events;

import org.json.JSONArray;

/**
 * mPosition defaults to 0; rawFeed and mData start null.
 */
public class EventServicesFinished {

    public int mPosition;
    public boolean mOk;
    public JSONArray mData;
    public String rawFeed;
}
