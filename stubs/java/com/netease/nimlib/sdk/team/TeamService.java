// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Teams as the stand-in IM server keeps them. */
public class TeamService {
    public InvocationFuture<List<Team>> queryTeamList() {
        return Core.async(() -> {
            JSONArray teams = Core.request(new JSONObject().put("op", "teams")).getJSONArray("teams");
            List<Team> list = new ArrayList<>();
            for (int i = 0; i < teams.length(); i++) list.add(new Team(teams.getJSONObject(i)));
            return list;
        });
    }

    public InvocationFuture<Team> queryTeam(String teamId) {
        return Core.async(() -> new Team(Core.request(new JSONObject().put("op", "team").put("tid", teamId)).getJSONObject("team")));
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        return Core.async(() -> {
            JSONArray members = Core.request(new JSONObject().put("op", "members").put("tid", teamId)).getJSONArray("members");
            List<TeamMember> list = new ArrayList<>();
            for (int i = 0; i < members.length(); i++) list.add(new TeamMember(members.getJSONObject(i)));
            return list;
        });
    }

    /** A former member comes back with isInTeam false. */
    public InvocationFuture<TeamMember> queryTeamMember(String teamId, String account) {
        return Core.async(() -> new TeamMember(Core.request(new JSONObject().put("op", "member")
                .put("tid", teamId).put("account", account)).getJSONObject("member")));
    }

    /** My mute flag for the team: its messages then post no notification. */
    public InvocationFuture<Void> muteTeam(String teamId, boolean mute) {
        return Core.async(() -> {
            Core.request(new JSONObject().put("op", "muteTeam").put("tid", teamId).put("mute", mute));
            Core.keep("mutedTeams", teamId, mute);
            return null;
        });
    }
}
