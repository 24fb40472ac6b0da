package com.lorvinor.srys.doctor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: Android (Robolectric) starts MyApp and MainActivity from the manifest, then this plays
 * the web layer with the calls in the file -Dcalls, one a line: "Plugin action [args]", or
 * "@account:token {request}" for another account's client on the stand-in IM server. It prints every
 * callback result and window event. The stand-in IM server starts here unless -Dnim.lbs names one.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        if (System.getProperty("nim.lbs") == null) WebLayer.startServer();
        WebLayer web = new WebLayer();
        Map<String, WebLayer.Peer> peers = new HashMap<>();
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            String[] part = line.trim().split("\\s+", 3);
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (part[0].startsWith("@")) {
                String[] who = part[0].substring(1).split(":");
                if (!peers.containsKey(who[0])) peers.put(who[0], new WebLayer.Peer(who[0], who[1]));
                String rest = line.trim().substring(part[0].length()).trim();
                System.out.println("  " + who[0] + " <- " + peers.get(who[0]).request(new JSONObject(rest)));
            } else {
                WebLayer.Call call = web.exec(part[0], part[1], part.length > 2 ? part[2] : "[]");
                if (!part[1].equals("bindWin")) {
                    System.out.println("  " + (call.ok() ? "OK " : "ERROR ") + call.result().getMessage());
                }
            }
            long end = System.currentTimeMillis() + 500;
            WebLayer.await(() -> System.currentTimeMillis() > end);
            for (; shown < web.events.size(); shown++) System.out.println("  event " + web.events.get(shown));
            for (Map.Entry<String, WebLayer.Peer> peer : peers.entrySet()) {
                for (JSONObject push : peer.getValue().drain()) System.out.println("  " + peer.getKey() + " got " + push);
            }
        }
    }
}
