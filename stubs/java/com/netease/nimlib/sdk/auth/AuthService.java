// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.StatusCode;

import org.json.JSONObject;

public class AuthService {
    /** LBS, then the link: LOGINING, LOGINED and the account's local data open; 302 on a wrong token. */
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        return Core.async(() -> {
            Core.close();
            Core.emit("status", StatusCode.LOGINING);
            try {
                Core.connect(Core.lbs.link());
                JSONObject answer = Core.request(new JSONObject().put("op", "login")
                        .put("account", info.getAccount()).put("token", info.getToken()));
                Core.open(info.getAccount(), true);
                Core.keep("friends", null, answer.getJSONObject("friends"));
                Core.keep("mutedTeams", null, answer.getJSONObject("mutedTeams"));
            } catch (Core.Fail e) {
                Core.close();
                Core.emit("status", e.code == 302 ? StatusCode.PWD_ERROR : StatusCode.NET_BROKEN);
                throw e;
            }
            Core.emit("status", StatusCode.LOGINED);
            return info;
        });
    }

    public void logout() {
        Core.close();
        Core.emit("status", StatusCode.UNLOGIN);
    }

    public boolean openLocalCache(String account) {
        try {
            return Core.open(account, false);
        } catch (Exception e) {
            return false;
        }
    }
}
