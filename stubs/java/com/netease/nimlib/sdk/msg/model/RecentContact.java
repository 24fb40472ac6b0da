// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/** A session as the recent-contact list shows it: its newest message and its unread count. */
public class RecentContact {
    private final IMMessage recent;
    private final int unreadCount;

    /**
     * A class built from one message and a count in this stub; the SDK's RecentContact is an
     * interface.
     */
    public RecentContact(IMMessage recent, int unreadCount) {
        this.recent = recent;
        this.unreadCount = unreadCount;
    }

    public String getContactId() { return recent.sessionId; }
    public SessionTypeEnum getSessionType() { return recent.sessionType; }
    public int getUnreadCount() { return unreadCount; }
    public String getRecentMessageId() { return recent.uuid; }
    public String getFromAccount() { return recent.fromAccount; }
    public MsgTypeEnum getMsgType() { return recent.msgType; }
    public long getTime() { return recent.time; }
    public String getContent() { return recent.content; }
    public MsgStatusEnum getMsgStatus() { return recent.status; }
}
