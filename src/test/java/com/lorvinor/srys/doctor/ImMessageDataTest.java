/*
 * Exercises ImPlugin's message storage and media actions: sending and receiving images, saving a
 * message locally and resending it, recent contacts with unread counts, queries by uuid, keyword
 * search, and pulling server history after a local delete. Each test logs in as doctor1 through
 * ImTestBase and drives the plugin with ok and error. Peers play the other accounts by sending raw
 * requests, and the assertions read the window events the plugin raises. Lookups of unknown uuids
 * are expected to fail with code -1 throughout.
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ImMessageDataTest extends ImTestBase {
    /**
     * Read once, relative to the working directory. Every image test compares against these bytes,
     * and the send test expects the plugin to report a width of 48 for them.
     */
    private static final byte[] PNG = read(new File("src/main/res/drawable/icon.png"));

    /**
     * Wraps the checked exception so the method can be used in a static field initialiser, where
     * checked exceptions cannot be thrown.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray messages(String action, String args) throws Exception {
        return ok(action, args).getJSONArray("messages");
    }

    /** patient1 uploads the icon and sends it as an image; the message doctor1 receives. */
    private JSONObject receiveImage() throws Exception {
        WebLayer.Peer patient = peer("patient1");
        // The upload op replies with the url the bytes were stored under, and the message then
        // points at that url instead of carrying the data.
        String url = patient.request(new JSONObject().put("op", "up").put("data", Base64.getEncoder().encodeToString(PNG))).getString("url");
        // Starts from a text request with null content and turns it into msgType 1, whose attach
        // is a JSON string holding the url and size.
        JSONObject image = text("doctor1", 0, null);
        image.getJSONObject("msg").put("msgType", 1).put("attach", new JSONObject().put("url", url).put("size", PNG.length).toString());
        patient.request(image);
        // The first ReceiveMessageEvent carries the converted message, whose uuid and image paths
        // the callers read.
        return web.event("ReceiveMessageEvent").getJSONArray("messages").getJSONObject(0);
    }

    @Test
    public void sendImageUploadsItsBytes() throws Exception {
        login("doctor1");
        // imageData carries the whole file as Base64. The plugin is expected to write it under the
        // app's directory and upload it.
        JSONObject message = ok("sendMessage", "[\"patient1\", 0, {\"msgType\": 1, \"imageData\": \""
                + Base64.getEncoder().encodeToString(PNG) + "\"}]").getJSONObject("message");
        JSONObject image = message.getJSONObject("image");
        assertEquals(48, image.getInt("width"));
        assertEquals(PNG.length, image.getInt("size"));
        File written = new File(image.getString("path"));
        // getDir with mode 0 is the app's private directory, and the written file must sit
        // directly in its image subfolder.
        assertEquals(new File(RuntimeEnvironment.getApplication().getDir("nimx", 0), "image"), written.getParentFile());
        // The last progress event must report exactly 1.0; a delta of 0 allows no rounding.
        assertEquals(1.0, web.event("MsgAttachmentProgressEvent").getJSONObject("progress").getDouble("progress"), 0);
        // attachStatus is expected to be 2 once the upload has finished and the call has returned.
        assertEquals(2, message.getInt("attachStatus"));
        // Downloading the url as patient1 shows that the bytes reached the server unchanged.
        String data = peer("patient1").request(new JSONObject().put("op", "down").put("url", image.getString("url"))).getString("data");
        assertArrayEquals(PNG, Base64.getDecoder().decode(data));
    }

    @Test
    public void receivedImageHasItsThumbnailAndDownloads() throws Exception {
        login("doctor1");
        JSONObject message = receiveImage();
        // The thumbnail file already exists when the message arrives, and it holds the same bytes
        // as the original.
        assertArrayEquals(PNG, read(new File(message.getJSONObject("image").getString("thumbPath"))));
        ok("downloadAttachment", "[\"" + message.getString("uuid") + "\", false]");
        // The JSON was captured before the download, so the path was already set on arrival; only
        // the file behind it is written by downloadAttachment.
        assertArrayEquals(PNG, read(new File(message.getJSONObject("image").getString("path"))));
        assertEquals(-1, error("downloadAttachment", "[\"no-such-uuid\", false]"));
    }

    @Test
    public void saveToLocalThenResend() throws Exception {
        login("doctor1");
        JSONObject saved = ok("saveMessageToLocal", "[\"patient1\", 0, {\"msgType\": 0, \"content\": \"draft\"}]").getJSONObject("message");
        // Saving locally still updates the recent contact with the draft text.
        assertEquals("draft", web.event("RecentContactEvent").getJSONArray("recentContacts").getJSONObject(0).getString("msgContent"));
        WebLayer.Peer patient = peer("patient1");
        // The users request acts as a barrier: once it is answered, an empty drain shows that the
        // save sent nothing to patient1.
        patient.request(new JSONObject().put("op", "users").put("accounts", new JSONArray()));
        assertTrue(patient.drain().isEmpty());
        // Only the resend, looked up by the saved uuid, delivers the draft.
        ok("resendMessage", "[\"" + saved.getString("uuid") + "\"]");
        assertEquals("draft", patient.push().getJSONObject("msg").getString("content"));
        assertEquals(-1, error("resendMessage", "[\"no-such-uuid\"]"));
    }

    @Test
    public void recentContactsAndUnreadCounts() throws Exception {
        login("doctor1");
        WebLayer.Peer patient = peer("patient1");
        patient.request(text("doctor1", 0, "one"));
        JSONObject notCounted = text("doctor1", 0, "two");
        // With enableUnreadCount false the message still arrives but adds nothing, so patient1
        // ends with 1 unread instead of 2.
        notCounted.getJSONObject("msg").put("config", new JSONObject().put("enableUnreadCount", false));
        patient.request(notCounted);
        Thread.sleep(2); // the newest session comes first
        peer("patient2").request(text("doctor1", 0, "three"));
        // A skip of 2 waits for the third ReceiveMessageEvent, patient2's, so all three messages
        // are handled before the query.
        web.event("ReceiveMessageEvent", 2);
        JSONArray recents = ok("queryRecentContacts", "[]").getJSONArray("recentContacts");
        assertEquals(2, recents.length());
        assertEquals("patient2", recents.getJSONObject(0).getString("sessionId"));
        // patient1 has 1 counted unread and patient2 has 1, which gives the total of 2 below.
        assertEquals(1, recents.getJSONObject(1).getInt("unreadCount"));
        assertEquals(2, ok("getTotalUnreadCount", "[]").getInt("totalUnreadCount"));

        // Clearing patient1 leaves only patient2's 1. Deleting patient2's contact then removes its
        // unread too, bringing the total to 0.
        ok("clearUnreadCount", "[\"patient1\", 0]");
        assertEquals(1, ok("getTotalUnreadCount", "[]").getInt("totalUnreadCount"));
        ok("deleteRecentContact", "[\"patient2\", 0]");
        assertEquals("patient2", web.event("RecentContactDeletedEvent").getJSONObject("recentContact").getString("sessionId"));
        assertEquals(1, ok("queryRecentContacts", "[]").getJSONArray("recentContacts").length());
        assertEquals(0, ok("getTotalUnreadCount", "[]").getInt("totalUnreadCount"));
    }

    @Test
    public void chattingSessionStaysRead() throws Exception {
        login("doctor1");
        // The chatting account is set before the messages arrive, so patient1's message counts as
        // read at once.
        ok("setChattingAccount", "[\"patient1\", 0]");
        peer("patient1").request(text("doctor1", 0, "seen at once"));
        peer("patient2").request(text("doctor1", 0, "unread"));
        // A skip of 1 waits for the second message, so both have been handled when the total is
        // read.
        web.event("ReceiveMessageEvent", 1);
        assertEquals(1, ok("getTotalUnreadCount", "[]").getInt("totalUnreadCount"));
    }

    @Test
    public void queriesByUuidLastAndOlder() throws Exception {
        login("doctor1");
        String[] uuids = new String[4];
        // m0 to m3 go to patient1, then one message goes to another session that the patient1
        // queries must leave out.
        for (int i = 0; i < 4; i++) uuids[i] = send("patient1", 0, "m" + i).getString("uuid");
        send("assistant1", 0, "other session");
        assertEquals("m2", ok("queryMessageByUuid", "[\"" + uuids[2] + "\"]").getJSONObject("message").getString("content"));
        assertEquals(-1, error("queryMessageByUuid", "[\"no-such-uuid\"]"));

        // A limit of 3 out of 4 messages, newest first, gives m3, m2 and m1, leaving out m0.
        JSONArray last = messages("queryMessageListLast", "[\"patient1\", 0, 3]");
        assertEquals(3, last.length());
        assertEquals("m3", last.getJSONObject(0).getString("content"));
        assertEquals("m1", last.getJSONObject(2).getString("content"));

        // Returns only messages older than the anchor m2, without the anchor itself. A limit of 5
        // still yields just m1 and m0, newest first.
        JSONArray older = messages("queryMessageListByUuid", "[\"" + uuids[2] + "\", 5]");
        assertEquals(2, older.length());
        assertEquals("m1", older.getJSONObject(0).getString("content"));
        assertEquals(-1, error("queryMessageListByUuid", "[\"no-such-uuid\", 5]"));
    }

    @Test
    public void searchFiltersKeywordSenderAndTime() throws Exception {
        login("doctor1");
        send("patient1", 0, "take aspirin");
        WebLayer.Peer patient = peer("patient1");
        patient.request(text("doctor1", 0, "aspirin taken"));
        // One millisecond after the received message. A search ending there covers the first two
        // messages but not the third, which is sent at least 2 ms later.
        long between = web.event("ReceiveMessageEvent").getJSONArray("messages").getJSONObject(0).getLong("time") + 1;
        Thread.sleep(2);
        send("patient1", 0, "no more aspirin");
        // An end time later than every message.
        String now = String.valueOf(Long.MAX_VALUE / 2);
        // All three texts contain the keyword.
        assertEquals(3, messages("searchMessageHistory", "[\"aspirin\", null, \"patient1\", 0, " + now + ", 10]").length());
        // The sender filter keeps only the message received from patient1.
        assertEquals(1, messages("searchMessageHistory", "[\"aspirin\", \"patient1\", \"patient1\", 0, " + now + ", 10]").length());
        // An empty sender filters nothing, like null, so only the end time limits the result to 2.
        assertEquals(2, messages("searchMessageHistory", "[\"aspirin\", \"\", \"patient1\", 0, " + between + ", 10]").length());
        // Only the received message contains "taken".
        assertEquals(1, messages("searchMessageHistory", "[\"taken\", null, \"patient1\", 0, " + now + ", 10]").length());
        // The limit caps three matches at 1.
        assertEquals(1, messages("searchMessageHistory", "[\"aspirin\", null, \"patient1\", 0, " + now + ", 1]").length());
    }

    @Test
    public void deleteThenPullHistoryFromTheServer() throws Exception {
        login("doctor1");
        JSONObject first = send("patient1", 0, "first");
        send("patient1", 0, "second");
        // The delete removes the message from the local store, so looking it up now fails with -1.
        ok("deleteMessage", "[\"" + first.getString("uuid") + "\"]");
        assertEquals(-1, error("queryMessageByUuid", "[\"" + first.getString("uuid") + "\"]"));
        assertEquals(-1, error("deleteMessage", "[\"no-such-uuid\"]"));

        // The server still has both messages and returns them newest first. direct 0 marks a sent
        // message, where received ones show 1.
        JSONArray pulled = messages("pullMessageHistory", "[\"patient1\", 0, " + Long.MAX_VALUE / 2 + ", 10]");
        assertEquals(2, pulled.length());
        assertEquals("second", pulled.getJSONObject(0).getString("content"));
        assertEquals(0, pulled.getJSONObject(1).getInt("direct"));
        // The pull writes the messages back locally, so the deleted uuid is found again.
        assertEquals("first", ok("queryMessageByUuid", "[\"" + first.getString("uuid") + "\"]").getJSONObject("message").getString("content"));
        // With first's own time as the bound, nothing is returned, so a message at exactly that
        // time is excluded.
        assertEquals(0, messages("pullMessageHistory", "[\"patient1\", 0, " + first.getLong("time") + ", 10]").length());
    }
}
