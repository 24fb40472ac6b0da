// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.constant;

/**
 * Only four of the SDK's message types are here; the SDK also has audio, video, file and location,
 * and typeOfValue gives null for their values in this stub.
 */
public enum MsgTypeEnum {
    text(0), image(1), notification(5), custom(100);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MsgTypeEnum typeOfValue(int value) {
        for (MsgTypeEnum type : values()) {
            if (type.value == value) return type;
        }
        return null;
    }
}
