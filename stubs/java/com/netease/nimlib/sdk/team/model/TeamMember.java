// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

import org.json.JSONObject;

/** A team's member (or former member, isInTeam false) from the stand-in IM server. */
public class TeamMember {
    private final JSONObject json;

    /**
     * The SDK's TeamMember is an interface; this stub wraps JSON.
     */
    public TeamMember(JSONObject json) {
        this.json = json;
    }

    public String getTid() { return json.optString("tid"); }
    public String getAccount() { return json.optString("account"); }
    public TeamMemberType getType() { return TeamMemberType.values()[json.optInt("type")]; }
    public String getTeamNick() { return json.optString("nick", null); }
    public boolean isInTeam() { return json.optBoolean("inTeam", true); }
}
