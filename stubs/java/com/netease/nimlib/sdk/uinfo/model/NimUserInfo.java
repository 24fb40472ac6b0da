// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.uinfo.model;

import com.netease.nimlib.sdk.uinfo.constant.GenderEnum;

import org.json.JSONObject;

/** A user's profile as the stand-in IM server sends it, and as it is kept locally. */
public class NimUserInfo {
    /**
     * An open JSON field in this stub; the SDK's NimUserInfo is an interface with getters only.
     */
    public final JSONObject json;

    public NimUserInfo(JSONObject json) {
        this.json = json;
    }

    public String getAccount() { return json.optString("account"); }
    public String getName() { return json.optString("name", null); }
    public String getMobile() { return json.optString("mobile", null); }
    public String getEmail() { return json.optString("email", null); }
    public GenderEnum getGenderEnum() { return GenderEnum.values()[json.optInt("gender")]; }
    public String getBirthday() { return json.optString("birthday", null); }
    public String getSignature() { return json.optString("signature", null); }
    public String getAvatar() { return json.optString("avatar", null); }
}
