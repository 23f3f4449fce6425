/*
 * Plain holder with public fields: success flag, Gson JsonObject, and cookie.
 */
package com.talmetec.tapclicks.events;

import com.google.gson.JsonObject;

public class EventUserDataFinished {

    public boolean mOk;
    public JsonObject mData;
    public String mCookie;
}
