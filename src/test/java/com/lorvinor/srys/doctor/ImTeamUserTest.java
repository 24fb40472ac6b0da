/*
 * Tests ImPlugin's team and user actions and the status-bar notifications it posts: the
 * notification toggle, muted friends and teams, the chatting session, team and member queries,
 * user info fetches and team invites. Notifications are read through Robolectric's shadow of the
 * application's NotificationManager, so each count includes everything the app has posted so far
 * in the test. receiveFrom sends texts from peers and waits by counting ReceiveMessageEvent
 * entries, so the assertions run only after every message has been handled.
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorvinor.srys.doctor.pub.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ImTeamUserTest extends ImTestBase {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Each account sends doctor1 a text in the given session; waits until all have arrived. */
    private void receiveFrom(String... accountAndSession) throws Exception {
        // The wait index is the count of events already seen, plus the new messages, minus one.
        // For example, 3 seen and 2 sent waits for index 4.
        int before = web.count("ReceiveMessageEvent");
        for (int i = 0; i < accountAndSession.length; i += 2) {
            String session = accountAndSession[i + 1];
            // A session id starting with 100 is sent as a team, type 1; any other as a personal
            // session, type 0.
            peer(accountAndSession[i]).request(text(session, session.startsWith("100") ? 1 : 0, "hello"));
        }
        web.event("ReceiveMessageEvent", before + accountAndSession.length / 2 - 1);
    }

    @Test
    public void toggleNotificationPostsOnlyWhileOn() throws Exception {
        login("doctor1");
        receiveFrom("patient1", "doctor1");
        // Notifications start off, so the first message posts nothing.
        assertEquals(0, notifications().size());
        ok("toggleNotification", "[true]");
        // Fetching patient1 stores its name locally, and the notifier uses it as the title.
        // assistant1 is never fetched, so its title is the account itself.
        ok("fetchUserInfos", "[[\"patient1\"]]");
        receiveFrom("assistant1", "doctor1", "patient1", "doctor1");
        assertEquals(2, notifications().size());
        // Each session has its own notification, looked up by the tag sessionType/sessionId with
        // id 0.
        Notification n = notifications().getNotification("0/patient1", 0);
        assertEquals("Mr. Zhao", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals("assistant1", notifications().getNotification("0/assistant1", 0).extras.getString(Notification.EXTRA_TITLE));
        ok("toggleNotification", "[false]");
        // With the toggle off again, patient3's message adds nothing.
        receiveFrom("patient3", "doctor1");
        assertEquals(2, notifications().size());
    }

    @Test
    public void mutedFriendMutedTeamAndChattingSessionPostNothing() throws Exception {
        login("doctor1");
        ok("toggleNotification", "[true]");
        ok("setChattingAccount", "[\"patient1\", 0]");
        // patient2 is a muted friend, 1002 a muted team and patient1 the chatting session, so none
        // of the three posts anything.
        receiveFrom("patient2", "doctor1", "assistant1", "1002", "patient1", "doctor1");
        assertEquals(0, notifications().size());
        ok("muteTeam", "[\"1002\", false]");
        // After 1002 is unmuted, its message posts one notification.
        receiveFrom("assistant1", "1002");
        assertEquals(1, notifications().size());
    }

    @Test
    public void muteTeamShowsInTheTeam() throws Exception {
        login("doctor1");
        assertFalse(ok("queryTeam", "[\"1001\"]").getJSONObject("team").getBoolean("mute"));
        ok("muteTeam", "[\"1001\", true]");
        assertTrue(ok("queryTeam", "[\"1001\"]").getJSONObject("team").getBoolean("mute"));
        // The unknown team 9999 fails with 803, the same code queryTeam gives.
        assertEquals(803, error("muteTeam", "[\"9999\", true]"));
    }

    @Test
    public void queryTeamListGivesMyTeams() throws Exception {
        login("doctor1");
        assertEquals(2, ok("queryTeamList", "[]").getJSONArray("teams").length());
        // Logging in as another account switches the team list; patient1 belongs to 1001 only.
        login("patient1");
        JSONArray teams = ok("queryTeamList", "[]").getJSONArray("teams");
        assertEquals(1, teams.length());
        assertEquals("1001", teams.getJSONObject(0).getString("teamId"));
    }

    @Test
    public void queryTeam() throws Exception {
        login("doctor1");
        JSONObject team = ok("queryTeam", "[\"1001\"]").getJSONObject("team");
        assertEquals("Cardiology follow-up", team.getString("teamName"));
        assertEquals(1, team.getInt("teamType"));
        assertEquals("doctor1", team.getString("creator"));
        assertEquals(3, team.getInt("memberCount"));
        assertTrue(team.getBoolean("isMyTeam"));
        assertEquals(803, error("queryTeam", "[\"9999\"]"));
    }

    @Test
    public void queryTeamMemberListGivesCurrentMembers() throws Exception {
        login("doctor1");
        JSONArray members = ok("queryTeamMemberList", "[\"1001\"]").getJSONArray("teamMembers");
        assertEquals(3, members.length());
        assertEquals("1001", members.getJSONObject(0).getString("teamId"));
    }

    @Test
    public void queryTeamMemberRefusesFormerMembers() throws Exception {
        login("doctor1");
        JSONObject member = ok("queryTeamMember", "[\"1001\", \"assistant1\"]").getJSONObject("teamMember");
        assertEquals("Manager", member.getString("teamMemberType"));
        assertEquals("Nurse Wu", member.getString("teamNick"));
        // patient2 fails with -1 and patient3 with 404: two different failures for accounts that
        // are not current members.
        assertEquals(-1, error("queryTeamMember", "[\"1001\", \"patient2\"]"));
        assertEquals(404, error("queryTeamMember", "[\"1001\", \"patient3\"]"));
    }

    @Test
    public void queryUserInfoReadsOnlyWhatWasFetched() throws Exception {
        login("doctor1");
        // Nothing has been fetched yet, so the local query fails with -1.
        assertEquals(-1, error("queryUserInfo", "[\"patient1\"]"));
        ok("fetchUserInfos", "[[\"patient1\"]]");
        JSONObject user = ok("queryUserInfo", "[\"patient1\"]").getJSONObject("userInfo");
        assertEquals("Mr. Zhao", user.getString("name"));
        assertEquals(1, user.getInt("gender"));
    }

    @Test
    public void fetchUserInfosCarriesFriendMute() throws Exception {
        login("doctor1");
        // The unknown account is left out, and the results follow the order of the request.
        // patient2 carries mute true from the friend data.
        JSONArray users = ok("fetchUserInfos", "[[\"patient1\", \"patient2\", \"nobody\"]]").getJSONArray("userInfos");
        assertEquals(2, users.length());
        assertFalse(users.getJSONObject(0).getBoolean("mute"));
        assertTrue(users.getJSONObject(1).getBoolean("mute"));
        assertEquals("qian@mail.test", users.getJSONObject(1).getString("email"));
    }

    @Test
    public void teamInviteArrivesAsNotificationWithTargets() throws Exception {
        login("doctor1");
        WebLayer.Peer assistant = peer("assistant1");
        // The invite replies with code 200. It reaches doctor1 as a msgType 5 message with
        // notificationType 0, the source and the targets, and the team grows from 3 to 4 members.
        assertEquals(200, assistant.request(new JSONObject().put("op", "invite").put("tid", "1001")
                .put("targets", new JSONArray().put("patient3"))).getInt("code"));
        JSONObject message = web.event("ReceiveMessageEvent").getJSONArray("messages").getJSONObject(0);
        assertEquals(5, message.getInt("msgType"));
        JSONObject notification = message.getJSONObject("notification");
        assertEquals(0, notification.getInt("notificationType"));
        assertEquals("assistant1", notification.getString("source"));
        assertEquals("patient3", notification.getJSONArray("targets").getString(0));
        assertEquals(4, ok("queryTeam", "[\"1001\"]").getJSONObject("team").getInt("memberCount"));
    }
}
