// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.constant;

/** getValue is the ordinal. */
public enum AttachStatusEnum {
    def, transferring, transferred, fail;

    public int getValue() {
        return ordinal();
    }
}
