/*
 * Plain holder with a single public field, a success flag.
 */
package com.talmetec.tapclicks.events;

public class EventLogOutUser {

    public boolean mOk;
}
