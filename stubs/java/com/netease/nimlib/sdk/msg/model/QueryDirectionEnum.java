// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.model;

public enum QueryDirectionEnum {
    /**
     * The SDK also has QUERY_NEW.
     */
    QUERY_OLD
}
