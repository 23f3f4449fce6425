/*
 * Plain holder with public fields: a success flag and a JSON object.
 */
package com.talmetec.tapclicks.events;

import org.json.JSONObject;

public class EventDeleteNoteFinished {

    public boolean mOk;
    public JSONObject mData;
}
