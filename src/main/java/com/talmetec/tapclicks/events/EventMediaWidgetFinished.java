package com.talmetec.tapclicks.events;

import org.json.JSONObject;

/**
 * mPosition defaults to 0 when the sender leaves it unset.
 */
public class EventMediaWidgetFinished {

    public int mPosition;
    public boolean mOk;
    public JSONObject mData;
    public String mDataText;
    public String rawFeed;
}
