/*
 * Implements the one UserInfoProvider callback the SDK asks for when it builds a message
 * notification, reading the name through NIMClient's UserService.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * Gives the SDK's notifications a user's display name from the user info the SDK keeps locally.
 * null lets the SDK fall back to the account.
 */
public class UserInfoProviderImpl implements UserInfoProvider {
    @Override
    public String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType) {
        NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(account);
        // A null from getName() is passed on the same way as a missing user, so the SDK falls back
        // in both cases.
        return userInfo != null ? userInfo.getName() : null;
    }
}
