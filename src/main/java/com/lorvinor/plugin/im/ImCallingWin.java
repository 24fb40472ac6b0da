/*
 * Turns native IM SDK events into JavaScript events: each fire method converts its SDK object to
 * JSON through ImBasic and sends it with CordovaUtil over the owner plugin's window callback
 * context, under a fixed event type and payload key. ImObservers calls these methods, so JS gets
 * one OnlineStatusEvent, MsgStatusEvent, ReceiveMessageEvent and so on for each SDK notification.
 * The window callback context is read again on every call, and doCallWin calls sendPluginResult on
 * it, so it has to be non-null whenever an event fires.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.lorvinor.plugin.std.CordovaUtil;

import java.util.List;

// Native => Js 的事件或消息类
public class ImCallingWin {
    /**
     * Plugin whose window callback context carries every event; set once by the constructor.
     */
    private ImPlugin owner = null;

    protected ImCallingWin(ImPlugin _owner) {
        owner = _owner;
    }

    public void fireOnlineStatusEvent(StatusCode code) {
        // The status goes as a plain int, so JS receives
        // {"eventType":"OnlineStatusEvent","payload":{"statusCode":n}} with n taken from
        // ImBasic.statusCodeToValue.
        CordovaUtil.callWinWithInt(owner.getWinCallbackContext(), "OnlineStatusEvent", "statusCode", ImBasic.statusCodeToValue(code));
    }

    public void fireWillSendMessageEvent(IMMessage message) {
        CordovaUtil.callWinWithJson(owner.getWinCallbackContext(), "WillSendMessageEvent", "message", ImBasic.messageToJson(message));
    }

    public void fireMsgStatusEvent(IMMessage message) {
        CordovaUtil.callWinWithJson(owner.getWinCallbackContext(), "MsgStatusEvent", "message", ImBasic.messageToJson(message));
    }

    public void fireMsgAttachmentProgressEvent(AttachmentProgress progress) {
        CordovaUtil.callWinWithJson(owner.getWinCallbackContext(), "MsgAttachmentProgressEvent", "progress", ImBasic.makeAttachmentProgressJson(progress));
    }

    public void fireReceiveMessageEvent(List<IMMessage> messages) {
        // A whole batch goes out as one event with a messages array, not one event per message.
        CordovaUtil.callWinWithJsonArray(owner.getWinCallbackContext(), "ReceiveMessageEvent", "messages", ImBasic.messagesToJsonArray(messages));
    }

    public void fireRecentContactEvent(List<RecentContact> recents) {
        CordovaUtil.callWinWithJsonArray(owner.getWinCallbackContext(), "RecentContactEvent", "recentContacts", ImBasic.recentContactsToJsonArray(recents));
    }

    public void fireRecentContactDeletedEvent(RecentContact recent) {
        CordovaUtil.callWinWithJson(owner.getWinCallbackContext(), "RecentContactDeletedEvent", "recentContact", ImBasic.recentContactToJson(recent));
    }

    public void fireReceiveCustomNotificationEvent(CustomNotification notification) {
        CordovaUtil.callWinWithJson(owner.getWinCallbackContext(), "ReceiveCustomNotificationEvent", "customNotification", ImBasic.customNotificationToJson(notification));
    }
}
