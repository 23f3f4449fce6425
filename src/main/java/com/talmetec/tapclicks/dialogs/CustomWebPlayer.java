/*
 * Declares an empty public class with no fields or methods.
 */
package com.talmetec.tapclicks.dialogs;

public class CustomWebPlayer {
}
