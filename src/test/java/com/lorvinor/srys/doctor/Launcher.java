/*
 * Runs a scripted session end to end. For each line it substitutes the last uuid and url seen,
 * then either calls a plugin through WebLayer or sends a peer request. It waits half a second,
 * then prints the call result, the new window events, the pushes drained from each peer and any
 * newly posted notifications. Printed output is scanned for uuid and url values, so later lines
 * can use them.
 */
package com.lorvinor.srys.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: Android (Robolectric) starts MyApp and MainActivity from the manifest, then this plays
 * the web layer with the calls in the file -Dcalls, one a line: "Plugin action [args]", or
 * "@account:token {request}" for another account's client on the stand-in IM server; $uuid and $url
 * stand for the last ones printed. It prints every callback result, window event and status-bar
 * notification. The stand-in IM server starts here unless -Dnim.lbs names one.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        // If nim.lbs is already set, that server is used and none is started.
        if (System.getProperty("nim.lbs") == null) WebLayer.startServer();
        WebLayer web = new WebLayer();
        Map<String, WebLayer.Peer> peers = new HashMap<>();
        Map<String, String> last = new HashMap<>();
        List<String> out = new ArrayList<>();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Set<Notification> posted = new HashSet<>();
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Replaces every $uuid and $url with the last value seen for it.
            for (Map.Entry<String, String> value : last.entrySet()) line = line.replace("$" + value.getKey(), value.getValue());
            // Splits into at most three parts (plugin, action and the rest), so the arguments keep
            // their spaces.
            String[] part = line.trim().split("\\s+", 3);
            System.out.println("> " + line.trim());
            if (part[0].startsWith("@")) {
                String[] who = part[0].substring(1).split(":");
                // A peer is created the first time its account appears. Later lines for that
                // account reuse it and ignore the token they give.
                if (!peers.containsKey(who[0])) peers.put(who[0], new WebLayer.Peer(who[0], who[1]));
                // The request is everything after the @account:token part, parsed as JSON.
                String rest = line.trim().substring(part[0].length()).trim();
                out.add(who[0] + " <- " + peers.get(who[0]).request(new JSONObject(rest)));
            } else {
                // Arguments default to [] when the line has none.
                WebLayer.Call call = web.exec(part[0], part[1], part.length > 2 ? part[2] : "[]");
                // bindWin's callback result is left out of the output.
                if (!part[1].equals("bindWin")) {
                    out.add((call.ok() ? "OK " : "ERROR ") + call.result().getMessage());
                }
            }
            // A fixed 500 ms wait, so asynchronous events and pushes arrive before the output is
            // printed.
            long end = System.currentTimeMillis() + 500;
            WebLayer.await(() -> System.currentTimeMillis() > end);
            // shown carries over from line to line, so each event is printed only once.
            for (; shown < web.events.size(); shown++) out.add("event " + web.events.get(shown));
            for (Map.Entry<String, WebLayer.Peer> peer : peers.entrySet()) {
                for (JSONObject push : peer.getValue().drain()) out.add(peer.getKey() + " got " + push);
            }
            for (Notification n : notifications.getAllNotifications()) {
                // add returns false for a notification already in posted, so each one is printed
                // only once.
                if (posted.add(n)) {
                    out.add("status bar: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            for (String printed : out) {
                System.out.println("  " + printed);
                // Every uuid and url found in the output is remembered, and the last one wins. For
                // example, "uuid":"abc" stores abc for $uuid.
                for (Matcher m = Pattern.compile("\"(uuid|url)\":\"([^\"]+)").matcher(printed); m.find(); ) last.put(m.group(1), m.group(2));
            }
            out.clear();
        }
    }
}
