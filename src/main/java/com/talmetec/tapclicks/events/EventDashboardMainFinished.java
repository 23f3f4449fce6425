/*
 * Plain holder with public fields: a success flag and a dashboards JSON array.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONArray;

public class EventDashboardMainFinished {

    public boolean mOk;
    public JSONArray mDashboards;
}
