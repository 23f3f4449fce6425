package com.talmetec.tapclicks.events;

import com.talmetec.tapclicks.models.TileData;

import org.json.JSONArray;

/**
 * Both positions default to 0 when the sender leaves them unset.
 */
public class EventTileFinished {

    public boolean mOk;
    public JSONArray mData;
    public int mOverviewPosition;
    public int mTilePosition;
    /** The tile the series was asked for, so each screen takes only its own replies. */
    public TileData mTile;
    public String rawFeed;
}
