/*
 * Shared setup for the IM tests. Before each test it starts the server, creates a WebLayer, binds
 * the window and runs init; after each test it closes every peer the test opened. ok and error
 * assert how a plugin call turned out and return its JSON or its code, so tests can chain on
 * either result. login and send build the JSON argument text the plugin expects.
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** The started app with a fresh stand-in IM server, ImPlugin bound and initialised. */
public abstract class ImTestBase {
    protected WebLayer web;
    private WebLayer.Peer[] peers = {};

    @Before
    public void startApp() throws Exception {
        WebLayer.startServer();
        web = new WebLayer();
        // Goes through im instead of ok, so its result is not asserted here.
        im("bindWin", "[]");
        ok("init", "[]");
    }

    @After
    public void closePeers() throws Exception {
        // Every peer made through peer is closed, so connections do not outlive their test.
        for (WebLayer.Peer peer : peers) peer.close();
    }

    protected WebLayer.Call im(String action, String args) throws Exception {
        return web.exec("ImPlugin", action, args);
    }

    protected JSONObject ok(String action, String args) throws Exception {
        WebLayer.Call call = im(action, args);
        assertTrue(call.result().getMessage(), call.ok());
        return call.json();
    }

    /** The error's code (0 when it has none). */
    protected int error(String action, String args) throws Exception {
        WebLayer.Call call = im(action, args);
        assertFalse(call.result().getMessage(), call.ok());
        return call.json().optInt("code");
    }

    protected void login(String account) throws Exception {
        // The token is always the account followed by -token, the form the server accepts.
        // "yisheng" is passed as it stands.
        ok("login", "[\"" + account + "\", \"" + account + "-token\", \"yisheng\"]");
    }

    protected WebLayer.Peer peer(String account) throws Exception {
        WebLayer.Peer peer = new WebLayer.Peer(account, account + "-token");
        // The array grows by one for each peer so that closePeers can reach all of them.
        peers = java.util.Arrays.copyOf(peers, peers.length + 1);
        peers[peers.length - 1] = peer;
        return peer;
    }

    /** A text message request on the wire. */
    protected static JSONObject text(String sessionId, int sessionType, String content) throws Exception {
        // A null content leaves the key out, because JSONObject.put with null removes it.
        return new JSONObject().put("op", "msg").put("msg", new JSONObject().put("sessionId", sessionId)
                .put("sessionType", sessionType).put("msgType", 0).put("content", content));
    }

    protected JSONObject send(String sessionId, int sessionType, String content) throws Exception {
        // The content is inserted into the JSON text without escaping, so it must not contain
        // quotes or backslashes.
        return ok("sendMessage", "[\"" + sessionId + "\", " + sessionType + ", {\"msgType\": 0, \"content\": \"" + content + "\"}]")
                .getJSONObject("message");
    }
}
