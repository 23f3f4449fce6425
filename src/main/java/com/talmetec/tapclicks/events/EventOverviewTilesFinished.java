/*
 * Plain holder with public fields: success flag, JSON object, and position.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONObject;

public class EventOverviewTilesFinished {

    public boolean mOk;
    public JSONObject mData;
    public int mPosition;
}
