package com.talmetec.tapclicks.events;

import org.json.JSONArray;

/**
 * Both positions default to 0 when the sender leaves them unset.
 */
public class EventTileFinished {

    public boolean mOk;
    public JSONArray mData;
    public int mOverviewPosition;
    public int mTilePosition;
    public String rawFeed;
}
