/*
 * Plain holder with public fields: success flag, message, token, and cookie strings.
 */
package com.talmetec.tapclicks.events;

public class EventLoginFinished {

    public boolean mOk;
    public String mMessage;
    public String token;
    public String mCookie;
}
