/*
 * Plain holder with public fields: success flag and two Gson JsonObjects.
 */
package com.talmetec.tapclicks.events;

import com.google.gson.JsonObject;

public class EventNewNoteFinished {

    public boolean mOk;
    public JsonObject mData;
    public JsonObject mUser;
}
