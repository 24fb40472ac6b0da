// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import org.json.JSONObject;

/** A team as the stand-in IM server describes it to the asking account. */
public class Team {
    private final JSONObject json;

    /**
     * Built from the server's JSON in this stub; the SDK's Team is an interface.
     */
    public Team(JSONObject json) {
        this.json = json;
    }

    public String getId() { return json.optString("id"); }
    public TeamTypeEnum getType() { return TeamTypeEnum.values()[json.optInt("type")]; }
    public String getName() { return json.optString("name"); }
    public String getCreator() { return json.optString("creator"); }
    public long getCreateTime() { return json.optLong("createTime"); }
    public String getIntroduce() { return json.optString("introduce"); }
    public String getAnnouncement() { return json.optString("announcement"); }
    public int getMemberCount() { return json.optInt("memberCount"); }
    public boolean mute() { return json.optBoolean("mute"); }
    public boolean isMyTeam() { return json.optBoolean("isMyTeam"); }
}
