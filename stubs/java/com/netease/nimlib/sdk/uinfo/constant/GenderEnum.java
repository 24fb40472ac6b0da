// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.uinfo.constant;

/** getValue is the ordinal. */
public enum GenderEnum {
    UNKNOWN, MALE, FEMALE;

    public int getValue() {
        return ordinal();
    }
}
