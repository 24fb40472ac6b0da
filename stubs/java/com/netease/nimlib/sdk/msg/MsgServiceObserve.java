// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

/**
 * A class that hands each observer to Core under a fixed key; in the SDK, MsgServiceObserve is an
 * interface reached through NIMClient.getService.
 */
public class MsgServiceObserve {
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        Core.observe("msgStatus", observer, register);
    }

    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        Core.observe("progress", observer, register);
    }

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        Core.observe("receive", observer, register);
    }

    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        Core.observe("recent", observer, register);
    }

    public void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register) {
        Core.observe("recentDeleted", observer, register);
    }

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        Core.observe("customNotification", observer, register);
    }
}
