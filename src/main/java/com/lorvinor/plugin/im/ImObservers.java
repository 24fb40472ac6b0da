/*
 * Bridges NIM SDK observer callbacks to ImCallingWin: each observer field forwards its event to
 * the matching fire method on owner.imCallingWin, and observeGlobal registers all seven with their
 * SDK services. The message-status observer is the only one that filters, dropping messages whose
 * status maps to DeliveryStatusEnum.invalid. Since each observer reads owner when an event arrives
 * rather than when it is created, observeGlobal can be called any time after construction.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public class ImObservers {
    // ~~ observers

    private Observer<StatusCode> xOnlineStatusObserver = new Observer<StatusCode>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(StatusCode code) {
            owner.imCallingWin.fireOnlineStatusEvent(code);
        }
    };

    private Observer<IMMessage> xMsgStatusObserver = new Observer<IMMessage>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(IMMessage msg) {
            // 丢弃无效状态的消息
            if (DeliveryStatusEnum.fromMsgStatus(msg.getStatus()) != DeliveryStatusEnum.invalid) {
                // Only statuses that DeliveryStatusEnum maps to something other than invalid reach
                // JS; the rest are skipped without any event.
                owner.imCallingWin.fireMsgStatusEvent(msg);
            }
        }
    };

    private Observer<AttachmentProgress> xMsgAttachmentProgressObserver = new Observer<AttachmentProgress>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(AttachmentProgress progress) {
            owner.imCallingWin.fireMsgAttachmentProgressEvent(progress);
        }
    };

    private Observer<List<IMMessage>> xReceiveMessageObserver = new Observer<List<IMMessage>>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(List<IMMessage> messages) {
            // The list is passed through as one batch, so a single ReceiveMessageEvent can carry
            // several messages.
            owner.imCallingWin.fireReceiveMessageEvent(messages);
        }
    };

    private Observer<List<RecentContact>> xRecentContactObserver = new Observer<List<RecentContact>>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(List<RecentContact> recents) {
            owner.imCallingWin.fireRecentContactEvent(recents);
        }
    };

    private Observer<RecentContact> xRecentContactDeletedObserver = new Observer<RecentContact>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(RecentContact recent) {
            owner.imCallingWin.fireRecentContactDeletedEvent(recent);
        }
    };

    private Observer<CustomNotification> xCustomNotificationObserver = new Observer<CustomNotification>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(CustomNotification notification) {
            owner.imCallingWin.fireReceiveCustomNotificationEvent(notification);
        }
    };

    // owner
    private ImPlugin owner = null;

    /**
     * The observers are built in field initializers before this body runs, but they only
     * dereference owner inside onEvent, so owner is set before any registered observer can fire.
     */
    protected ImObservers(ImPlugin _owner) {
        owner = _owner;
    }

    // enable observers

    public void observeGlobal() {
        // The true flag registers each observer with its service rather than removing it.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(xOnlineStatusObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(xMsgStatusObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(xMsgAttachmentProgressObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(xReceiveMessageObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(xRecentContactObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeRecentContactDeleted(xRecentContactDeletedObserver, true);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(xCustomNotificationObserver, true);
    }
}
