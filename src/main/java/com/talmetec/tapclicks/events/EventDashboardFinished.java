/*
 * Plain holder with public fields: success flag, JSON object, and dashboard id.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONObject;

public class EventDashboardFinished {

    public boolean mOk;
    public JSONObject mData;
    public String dashboardId;
}
