// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg;

import android.util.Log;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgService {
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        Core.parser = parser;
    }

    /** Stores the message, uploads an image first, sends it; resend sends a stored one again. */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        // The resend flag is never read in this stub, so a resend goes through Core.send just like
        // a first send; in the SDK it marks a message that is being sent again.
        return Core.async(() -> Core.send(message));
    }

    public InvocationFuture<Void> saveMessageToLocal(IMMessage message, boolean notify) {
        return Core.async(() -> {
            Core.store(message);
            if (notify) Core.emitRecent(message.sessionId, message.sessionType);
            return null;
        });
    }

    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        return Core.async(Core::recents);
    }

    public int getTotalUnreadCount() {
        int count = 0;
        try {
            for (RecentContact recent : Core.recents()) count += recent.getUnreadCount();
        } catch (Exception e) {
            Log.i("msg", "unread count: " + e);
        }
        return count;
    }

    public void clearUnreadCount(String sessionId, SessionTypeEnum sessionType) {
        try {
            Core.clearUnread(sessionId, sessionType);
        } catch (Exception e) {
            Log.i("msg", "clear unread: " + e);
        }
    }

    public void deleteRecentContact2(String sessionId, SessionTypeEnum sessionType) {
        try {
            Core.hide(sessionId, sessionType);
        } catch (Exception e) {
            Log.i("msg", "delete recent contact: " + e);
        }
    }

    /** Incoming messages of this session stay read and post no notification. */
    public void setChattingAccount(String sessionId, SessionTypeEnum sessionType) {
        Core.setChatting(sessionId, sessionType);
    }

    public InvocationFuture<List<IMMessage>> queryMessageListByUuid(List<String> uuids) {
        return Core.async(() -> {
            List<IMMessage> list = new ArrayList<>();
            for (String uuid : uuids) {
                IMMessage m = Core.find(uuid);
                if (m != null) list.add(m);
            }
            return list;
        });
    }

    /** The session's messages older than the anchor (QUERY_OLD), nearest first, limit; asc sorts by time. */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        return Core.async(() -> {
            // The direction argument is ignored in this stub, so every query gives messages older
            // than the anchor, even with QUERY_NEW, which in the SDK asks for the newer ones.
            List<IMMessage> list = older(anchor);
            list = new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
            list.sort((x, y) -> asc ? Long.compare(x.time, y.time) : Long.compare(y.time, x.time));
            return list;
        });
    }

    private static List<IMMessage> older(IMMessage anchor) {
        List<IMMessage> all = Core.session(anchor.sessionId, anchor.sessionType);
        int at = all.indexOf(Core.find(anchor.uuid));
        List<IMMessage> list = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (at >= 0 ? i < at : all.get(i).time <= anchor.time) list.add(all.get(i));
        }
        Collections.reverse(list);
        return list;
    }

    /** Messages of the anchor's session before it whose content holds keyword, from fromAccounts when given. */
    public InvocationFuture<List<IMMessage>> searchMessageHistory(String keyword, List<String> fromAccounts, IMMessage anchor, int limit) {
        return Core.async(() -> {
            List<IMMessage> list = new ArrayList<>();
            for (IMMessage m : older(anchor)) {
                if (list.size() < limit && m.content != null && m.content.contains(keyword)
                        && (fromAccounts == null || fromAccounts.contains(m.fromAccount))) {
                    list.add(m);
                }
            }
            return list;
        });
    }

    /** The server's history of the anchor's session before its time, newest first. */
    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist) {
        return Core.async(() -> {
            JSONArray history = Core.request(new JSONObject().put("op", "history").put("sessionId", anchor.sessionId)
                    .put("sessionType", anchor.sessionType.getValue()).put("before", anchor.time).put("limit", limit))
                    .getJSONArray("msgs");
            List<IMMessage> list = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                IMMessage m = IMMessage.fromJson(history.getJSONObject(i));
                IMMessage local = Core.find(m.uuid);
                if (local == null) {
                    Core.localPaths(m);
                    if (persist) Core.store(m);
                }
                list.add(local != null ? local : m);
            }
            return list;
        });
    }

    public void deleteChattingHistory(IMMessage message) {
        try {
            Core.delete(message);
        } catch (Exception e) {
            Log.i("msg", "delete message: " + e);
        }
    }

    /** Fetches an image into its thumbPath (thumb) or path. */
    public InvocationFuture<Void> downloadAttachment(IMMessage message, boolean thumb) {
        return Core.async(() -> Core.download(message, thumb));
    }

    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        return Core.async(() -> {
            Core.request(new JSONObject().put("op", "notify").put("notify", notification.toJson()));
            return null;
        });
    }
}
