// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.team.constant;

/** getValue is the ordinal. */
public enum TeamMemberType {
    Normal, Owner, Manager;

    public int getValue() {
        return ordinal();
    }
}
