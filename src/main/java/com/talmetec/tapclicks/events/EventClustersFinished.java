/*
 * Plain holder with public fields: a success flag and a JSON array.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONArray;

public class EventClustersFinished {

    public boolean mOk;
    public JSONArray mData;
}
