/*
 * Covers ImPlugin's session life cycle and plain messaging: window binding and init, login and its
 * status events, logout, a lost or unreachable server, the offline cache, text and custom messages
 * in both directions, custom notifications, team delivery and server history. ImTestBase has
 * already bound the window and run init before each test. status picks OnlineStatusEvent entries
 * by their index since the test began, so the assertions depend on how many statuses each step
 * raises. Peers act as the other accounts, showing what actually reaches them.
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ImSessionTest extends ImTestBase {
    /**
     * Waits for the OnlineStatusEvent at that index, counting from 0, and returns its statusCode.
     */
    private int status(int skip) throws Exception {
        return web.event("OnlineStatusEvent", skip).getInt("statusCode");
    }

    @Test
    public void bindWinConfirmsAndInitSucceeds() throws Exception {
        // bindWin already ran in ImTestBase.startApp, and its result arrives as this event.
        assertTrue(web.event("BindWinResultEvent").getBoolean("ok"));
    }

    @Test
    public void loginChecksTheToken() throws Exception {
        // A wrong token fails with 302 after two statuses.
        assertEquals(302, error("login", "[\"doctor1\", \"bad\", \"yisheng\"]"));
        assertEquals(4, status(0)); // LOGINING
        assertEquals(11, status(1)); // PWD_ERROR
        // The successful retry adds two more statuses, so its LOGINED is at index 3.
        login("doctor1");
        assertEquals(6, status(3)); // LOGINED
    }

    @Test
    public void logoutGoesOffline() throws Exception {
        login("doctor1");
        ok("logout", "[]");
        // A login raises two statuses, so logout's UNLOGIN is the third.
        assertEquals(1, status(2)); // UNLOGIN
        // Sending while logged out fails with 1000.
        assertEquals(1000, error("sendMessage", "[\"patient1\", 0, {\"msgType\": 0, \"content\": \"hi\"}]"));
    }

    @Test
    public void lostServerIsNetBroken() throws Exception {
        // Port 0 lets the system choose a free port. nim.lbs points at it, so this socket answers
        // both the address lookup and the link.
        ServerSocket lost = new ServerSocket(0);
        System.setProperty("nim.lbs", "127.0.0.1:" + lost.getLocalPort());
        // Answers two connections with one JSON line each. The line echoes the request id as re,
        // names this socket as the link, and gives empty friends and mutedTeams. Each socket is
        // closed 300 ms after its reply.
        Thread server = new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = lost.accept()) {
                        JSONObject req = new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        new PrintWriter(s.getOutputStream(), true).println(new JSONObject().put("re", req.optInt("id"))
                                .put("link", "127.0.0.1:" + lost.getLocalPort()).put("friends", new JSONObject()).put("mutedTeams", new JSONObject()));
                        Thread.sleep(300); // then the server is lost
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        login("doctor1");
        // After LOGINING and LOGINED, the dropped link must produce NET_BROKEN as the third
        // status.
        assertEquals(2, status(2)); // NET_BROKEN
        lost.close();
    }

    @Test
    public void lbsGivesTheLinkAddress() throws Exception {
        // Keeps the current address so the later login can reach the server again.
        String lbs = System.getProperty("nim.lbs");
        // Port 1 on localhost is expected to be unreachable, so the address lookup fails and login
        // returns 415.
        System.setProperty("nim.lbs", "127.0.0.1:1");
        assertEquals(415, error("login", "[\"doctor1\", \"doctor1-token\", \"yisheng\"]"));
        System.setProperty("nim.lbs", lbs);
        login("doctor1");
    }

    @Test
    public void openLocalCacheOpensKnownAccountsOnly() throws Exception {
        // No account has logged in yet, so there is no cache for doctor1 and opening it fails with
        // -1.
        assertEquals(-1, error("openLocalCache", "[\"doctor1\", null, \"yisheng\"]"));
        login("doctor1");
        JSONObject sent = send("patient1", 0, "kept");
        ok("logout", "[]");
        // After logout, the cache reopens with a null token and still holds the message that was
        // sent.
        ok("openLocalCache", "[\"doctor1\", null, \"yisheng\"]");
        assertEquals("kept", ok("queryMessageByUuid", "[\"" + sent.getString("uuid") + "\"]").getJSONObject("message").getString("content"));
    }

    @Test
    public void sendTextReachesTheOtherAccount() throws Exception {
        login("doctor1");
        WebLayer.Peer patient = peer("patient1");
        JSONObject message = send("patient1", 0, "How are you?");
        // deliveryStatus is 1 in WillSendMessageEvent and 2 in MsgStatusEvent. The returned
        // message already shows 2, so the callback comes after the send has completed.
        assertEquals(2, message.getInt("deliveryStatus"));
        assertEquals("doctor1", message.getString("fromAccount"));
        assertEquals(1, web.event("WillSendMessageEvent").getJSONObject("message").getInt("deliveryStatus"));
        assertEquals(2, web.event("MsgStatusEvent").getJSONObject("message").getInt("deliveryStatus"));
        assertEquals("How are you?", web.event("RecentContactEvent").getJSONArray("recentContacts").getJSONObject(0).getString("msgContent"));
        JSONObject got = patient.push().getJSONObject("msg");
        assertEquals("How are you?", got.getString("content"));
        // The receiver sees doctor1's name as fromNick.
        assertEquals("Dr. Lin", got.getString("fromNick"));
    }

    @Test
    public void sendCustomCarriesItsJsonAndConfig() throws Exception {
        login("doctor1");
        WebLayer.Peer patient = peer("patient1");
        // The message is followed by a config object and by an object holding apnsContent and
        // remoteExtension.
        JSONObject message = ok("sendMessage", "[\"patient1\", 0, {\"msgType\": 100, \"customJson\": {\"kind\": \"rx\"}},"
                + " {\"enableHistory\": false}, {\"apnsContent\": \"new prescription\", \"remoteExtension\": {\"a\": [1]}}]").getJSONObject("message");
        assertEquals("rx", message.getJSONObject("customJson").getString("kind"));
        assertEquals("new prescription", message.getString("apnsContent"));
        JSONObject got = patient.push().getJSONObject("msg");
        // On the wire the custom JSON travels as a string in attach, so it is parsed again here.
        assertEquals("rx", new JSONObject(got.getString("attach")).getString("kind"));
        assertFalse(got.getJSONObject("config").getBoolean("enableHistory"));
        assertEquals(1, got.getJSONObject("remoteExt").getJSONArray("a").getInt(0));
    }

    @Test
    public void unknownMsgTypeAndUnknownActionFail() throws Exception {
        login("doctor1");
        // im is used instead of error because the failure must carry no code at all, which error
        // would report as 0.
        WebLayer.Call call = im("sendMessage", "[\"patient1\", 0, {\"msgType\": 42}]");
        assertFalse(call.ok());
        assertFalse(call.json().has("code"));
        assertTrue(call.json().getString("exception").contains("unknown msg type"));
        // An unknown action fails the same way, with only an exception text.
        assertTrue(im("nothing", "[]").json().getString("exception").contains("unknown im action"));
    }

    @Test
    public void receivesTextCustomAndCustomNotification() throws Exception {
        login("doctor1");
        WebLayer.Peer patient = peer("patient1");
        patient.request(text("doctor1", 0, "135 over 85"));
        JSONObject custom = text("doctor1", 0, null);
        // A msgType 100 message with a JSON string in attach comes out on doctor1's side as
        // customJson.
        custom.getJSONObject("msg").put("msgType", 100).put("attach", "{\"kind\":\"report\"}");
        patient.request(custom);
        JSONObject first = web.event("ReceiveMessageEvent").getJSONArray("messages").getJSONObject(0);
        assertEquals("135 over 85", first.getString("content"));
        assertEquals("patient1", first.getString("sessionId"));
        assertEquals(1, first.getInt("direct"));
        // A skip of 1 takes the second event of each kind: the custom message here, and below the
        // recent contact after both messages, with unreadCount 2.
        assertEquals("report", web.event("ReceiveMessageEvent", 1).getJSONArray("messages").getJSONObject(0).getJSONObject("customJson").getString("kind"));
        assertEquals(2, web.event("RecentContactEvent", 1).getJSONArray("recentContacts").getJSONObject(0).getInt("unreadCount"));

        // A notify op sent to doctor1 arrives as a custom notification from patient1. The request
        // carries no time, yet the received one must have a positive time.
        patient.request(new JSONObject().put("op", "notify").put("notify", new JSONObject().put("sessionId", "doctor1").put("sessionType", 0).put("content", "typing")));
        JSONObject notification = web.event("ReceiveCustomNotificationEvent").getJSONObject("customNotification");
        assertEquals("patient1", notification.getString("fromAccount"));
        assertEquals("typing", notification.getString("content"));
        assertTrue(notification.getLong("time") > 0);
    }

    @Test
    public void sendCustomNotificationIsKeptForAnOfflineAccountUnlessOnlineOnly() throws Exception {
        login("doctor1");
        // patient1 has no peer yet. With isSendToOnlineUserOnly false the notification is kept for
        // later; with true it is dropped.
        ok("sendCustomNotification", "[\"patient1\", 0, \"kept\", null, {\"isSendToOnlineUserOnly\": false}]");
        ok("sendCustomNotification", "[\"patient1\", 0, \"dropped\", null, {\"isSendToOnlineUserOnly\": true}]");
        WebLayer.Peer patient = peer("patient1");
        JSONObject got = patient.push().getJSONObject("notify");
        assertEquals("kept", got.getString("content"));
        assertEquals("doctor1", got.getString("from"));
        // The users request acts as a barrier: once it is answered, nothing else may be waiting,
        // so "dropped" never arrived.
        patient.request(new JSONObject().put("op", "users").put("accounts", new org.json.JSONArray()));
        assertTrue(patient.drain().isEmpty());
    }

    @Test
    public void customNotificationWaitsForLogin() throws Exception {
        WebLayer.Peer patient = peer("patient1");
        // Sent before doctor1 logs in. With onlineOnly false it is kept and delivered once the
        // login completes.
        patient.request(new JSONObject().put("op", "notify").put("notify", new JSONObject().put("sessionId", "doctor1")
                .put("sessionType", 0).put("content", "call me").put("onlineOnly", false)));
        login("doctor1");
        assertEquals("call me", web.event("ReceiveCustomNotificationEvent").getJSONObject("customNotification").getString("content"));
    }

    @Test
    public void teamMessagesReachCurrentMembersOnly() throws Exception {
        login("doctor1");
        WebLayer.Peer assistant = peer("assistant1");
        WebLayer.Peer patient = peer("patient1");
        WebLayer.Peer former = peer("patient2");
        // Session type 1 makes 1001 a team. assistant1 and patient1 receive the message; patient2
        // receives nothing.
        send("1001", 1, "ward round at 9");
        assertEquals("ward round at 9", assistant.push().getJSONObject("msg").getString("content"));
        assertEquals("ward round at 9", patient.push().getJSONObject("msg").getString("content"));
        former.request(new JSONObject().put("op", "users").put("accounts", new org.json.JSONArray()));
        assertTrue(former.drain().isEmpty());
        // A personal session with an unknown account fails with 404.
        assertEquals(404, error("sendMessage", "[\"nobody\", 0, {\"msgType\": 0, \"content\": \"hi\"}]"));
    }

    @Test
    public void messagesWaitForAnOfflineAccount() throws Exception {
        login("doctor1");
        // Sent before patient1 connects; the push arrives once its peer exists.
        send("patient1", 0, "while you were away");
        assertEquals("while you were away", peer("patient1").push().getJSONObject("msg").getString("content"));
    }

    @Test
    public void historyKeepsOnlyMessagesThatAllowIt() throws Exception {
        login("doctor1");
        send("patient1", 0, "kept");
        ok("sendMessage", "[\"patient1\", 0, {\"msgType\": 0, \"content\": \"not kept\"}, {\"enableHistory\": false}]");
        // Asks the server for doctor1's session before Long.MAX_VALUE, up to 10 messages. Only the
        // message that did not set enableHistory false is returned.
        JSONObject history = peer("patient1").request(new JSONObject().put("op", "history").put("sessionId", "doctor1")
                .put("sessionType", 0).put("before", Long.MAX_VALUE).put("limit", 10));
        assertEquals(1, history.getJSONArray("msgs").length());
        assertEquals("kept", history.getJSONArray("msgs").getJSONObject(0).getString("content"));
    }
}
