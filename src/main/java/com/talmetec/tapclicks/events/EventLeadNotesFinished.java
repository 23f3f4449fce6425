/*
 * Plain holder with public fields: a success flag and a JSON array.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONArray;

public class EventLeadNotesFinished {

    public boolean mOk;
    public JSONArray mData;
}
