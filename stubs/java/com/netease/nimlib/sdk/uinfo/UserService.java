// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserService {
    /** Asks the server and keeps the answers locally. */
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        return Core.async(() -> {
            JSONArray users = Core.request(new JSONObject().put("op", "users").put("accounts", new JSONArray(accounts))).getJSONArray("users");
            List<NimUserInfo> list = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
                NimUserInfo user = new NimUserInfo(users.getJSONObject(i));
                Core.keep("users", user.getAccount(), user.json);
                list.add(user);
            }
            return list;
        });
    }

    /** Only what is kept locally; null otherwise. */
    public NimUserInfo getUserInfo(String account) {
        try {
            JSONObject user = Core.kept("users").optJSONObject(account);
            return user == null ? null : new NimUserInfo(user);
        } catch (Exception e) {
            return null;
        }
    }
}
