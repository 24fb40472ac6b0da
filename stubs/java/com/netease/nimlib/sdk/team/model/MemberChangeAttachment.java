// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A team's member change (invite, kick, leave) and the accounts it concerns. */
public class MemberChangeAttachment extends NotificationAttachment {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> targets = new ArrayList<>();

    public ArrayList<String> getTargets() {
        return targets;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("type", type.getValue()).put("targets", new JSONArray(targets)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MemberChangeAttachment fromJson(JSONObject json) throws JSONException {
        MemberChangeAttachment a = new MemberChangeAttachment();
        a.type = NotificationType.values()[json.getInt("type")];
        JSONArray targets = json.getJSONArray("targets");
        for (int i = 0; i < targets.length(); i++) {
            a.targets.add(targets.getString(i));
        }
        return a;
    }
}
