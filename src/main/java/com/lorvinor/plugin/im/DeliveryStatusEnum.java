/*
 * Gives message delivery states fixed integers for the JSON sent to callers: -1 invalid, 0 fail, 1
 * sending, 2 success. statusOfValue turns such an integer back into a constant, and fromMsgStatus
 * converts the SDK's own status. Anything that is not matched becomes invalid.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;

public enum DeliveryStatusEnum {
    invalid(-1),    //无效，未定义
    fail(0),        //发送失败
    sending(1),     //正在发送
    success(2);     //发送成功

    private final int mValue;
    DeliveryStatusEnum(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static DeliveryStatusEnum statusOfValue(int value) {
        DeliveryStatusEnum status;
        switch (value) {
            case 0:
                status = fail;
                break;
            case 1:
                status = sending;
                break;
            case 2:
                status = success;
                break;
            default:
                status = invalid;
        }
        return status;
    }

    /**
     * Matches by constant name only, and any other SDK status maps to invalid (-1). A null status
     * makes the switch throw NullPointerException.
     */
    public static DeliveryStatusEnum fromMsgStatus(MsgStatusEnum msgStatus) {
        DeliveryStatusEnum status;
        switch (msgStatus) {
            case fail:
                status = fail;
                break;
            case sending:
                status = sending;
                break;
            case success:
                status = success;
                break;
            default:
                status = invalid;
        }
        return status;
    }
}
