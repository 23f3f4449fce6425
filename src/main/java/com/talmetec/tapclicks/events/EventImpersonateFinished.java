/*
 * Plain holder with public fields: a success flag and a message string.
 */
package com.talmetec.tapclicks.events;

public class EventImpersonateFinished {

    public boolean mOk;
    public String mMessage;
}
