/*
 * Plain holder with public fields: a success flag and a JSON object.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONObject;

public class EventOverviewFinished {

    public boolean mOk;
    public JSONObject mData;
}
