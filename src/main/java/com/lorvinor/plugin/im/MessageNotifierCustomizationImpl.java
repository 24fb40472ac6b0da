/*
 * Supplies the SDK's message notification hooks, installed by ImHostCallDx as
 * options.messageNotifierCustomization; both hooks return null for every nick and message.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageNotifierCustomizationImpl implements MessageNotifierCustomization {
    @Override
    public String makeNotifyContent(String nick, IMMessage message) {
        return null;
    }

    @Override
    public String makeTicker(String nick, IMMessage message) {
        return null;
    }
}
