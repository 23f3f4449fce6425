/*
 * Plain holder with public fields: success flag and a list of strings.
 */
package com.talmetec.tapclicks.events;

import java.util.ArrayList;

public class EventVersionFinished {

    public boolean mOk;
    public ArrayList<String> versions;
}
