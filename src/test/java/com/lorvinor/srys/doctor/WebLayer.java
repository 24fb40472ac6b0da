/*
 * Drives the Cordova layer of MainActivity from plain Java tests. The constructor runs the
 * activity through Robolectric's full setup and takes the CordovaWebView from the content view's
 * first child. exec then calls a plugin's execute directly with a Call, which records every
 * PluginResult; for bindWin it also parses each message into the shared events list. result, event
 * and await spin the main looper in 5 ms steps until data shows up or 15 seconds pass. Peer talks
 * to the test IM server named by the nim.lbs system property, so startServer must run before any
 * Peer is created.
 */
package com.lorvinor.srys.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.lorvinor.srys.doctor.pub.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import nimstandin.ImServer;

/**
 * Plays the app's web layer: starts MainActivity from the manifest (MyApp first), hands plugin calls
 * to the plugins Cordova created from config.xml, and keeps what comes back.
 */
public class WebLayer {
    public final ActivityController<MainActivity> controller;
    /**
     * Found as the first child of the android.R.id.content view, so this relies on MainActivity
     * putting its engine view there first.
     */
    public final CordovaWebView webView;
    /** Window events of every bindWin call, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** A call's callback, as cordova.exec's success and error functions see it. */
    public class Call extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        /**
         * True only for bindWin calls. Every result such a call sends must then be a JSON object,
         * or sendPluginResult throws.
         */
        private final boolean window;

        Call(boolean window) {
            // Every Call shares the callback id "call". sendPluginResult below never calls super,
            // so results stay in the results list and are not handed back to the web view.
            super("call", webView);
            this.window = window;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Results are kept in arrival order. A plugin that keeps its callback and sends again
            // adds more entries, but result() only ever reads the first.
            results.add(result);
            if (window) {
                try {
                    events.add(new JSONObject(result.getMessage()));
                } catch (Exception e) {
                    // A bound window sending a non-JSON message fails straight away, inside the
                    // plugin code that sent it.
                    throw new IllegalStateException(e);
                }
            }
        }

        public boolean ok() {
            // Waits for the first result, then compares its int status with the ordinal of OK.
            return result().getStatus() == PluginResult.Status.OK.ordinal();
        }

        public PluginResult result() {
            await(() -> !results.isEmpty());
            return results.get(0);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(result().getMessage());
        }
    }

    /** Starts a fresh stand-in IM server and points the LBS setting at it. */
    public static void startServer() throws Exception {
        System.setProperty("nim.lbs", "127.0.0.1:" + ImServer.start(0));
    }

    public WebLayer() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // plugins exist once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = ((CordovaWebViewEngine.EngineView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0)).getCordovaWebView();
        webView.stopLoading();
    }

    /** cordova.exec(ok, err, plugin, action, args): an action the plugin doesn't know gets Cordova's INVALID_ACTION. */
    public Call exec(String plugin, String action, String args) throws Exception {
        Call call = new Call(action.equals("bindWin"));
        // The plugin name must be one Cordova registered, or getPlugin gives nothing to call. A
        // false return means the action is unknown, and the fallback result imitates Cordova's
        // answer for that case.
        if (!webView.getPluginManager().getPlugin(plugin).execute(action, args, call)) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return call;
    }

    /** The next window event of this type after the first skip ones; its payload. */
    public JSONObject event(String type, int skip) throws Exception {
        // A one-element array lets the lambda hand back the match, since a lambda cannot assign a
        // local variable.
        JSONObject[] found = {null};
        await(() -> {
            int seen = 0;
            for (JSONObject e : events) {
                // The list is rescanned from the start on every poll. seen counts matches, so with
                // skip 1 and event types A, B, A, the second A is chosen; later matches never
                // replace it because seen has already passed skip.
                if (e.optString("eventType").equals(type) && seen++ == skip) found[0] = e;
            }
            return found[0] != null;
        });
        // Throws a JSONException if the chosen event has no object under "payload".
        return found[0].getJSONObject("payload");
    }

    public JSONObject event(String type) throws Exception {
        return event(type, 0);
    }

    /**
     * Counts only the events received so far and does not wait for more.
     */
    public int count(String type) {
        int n = 0;
        for (JSONObject e : events) if (e.optString("eventType").equals(type)) n++;
        return n;
    }

    /** Runs the main looper (SDK callbacks and events arrive there) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The 15-second deadline is shared by every waiting helper here. idle() runs everything
        // queued on the main looper before each check, and the short sleep lets socket and worker
        // threads make progress between polls.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another account's client, over the stand-in IM server's wire (one JSON object a line). */
    public static class Peer implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;
        private final PrintWriter out;
        private final Deque<JSONObject> pushes = new ArrayDeque<>();
        private int ids;

        public Peer(String account, String token) throws Exception {
            String[] address = System.getProperty("nim.lbs").split(":");
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            // With this read timeout, readLine in request and push throws after 15 seconds instead
            // of blocking forever.
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new PrintWriter(socket.getOutputStream(), true);
            // Logging in is always the first request; its answer is not checked here.
            request(new JSONObject().put("op", "login").put("account", account).put("token", token));
        }

        /** Sends a request (a message gets a uuid and the time when it has none); its answer. */
        public JSONObject request(JSONObject request) throws Exception {
            JSONObject msg = request.optJSONObject("msg");
            if (msg != null && !msg.has("uuid")) msg.put("uuid", UUID.randomUUID().toString());
            if (msg != null && !msg.has("time")) msg.put("time", System.currentTimeMillis());
            // Each request gets the next id. The server's answer is recognised by a matching "re"
            // field, and anything read before it is a push.
            out.println(request.put("id", ++ids));
            while (true) {
                JSONObject line = new JSONObject(in.readLine());
                if (line.optInt("re", -1) == ids) return line;
                // Pushes are queued in the order they were read, so push() and drain() still see
                // those that arrived while an answer was awaited.
                pushes.add(line);
            }
        }

        /** The next push the server sent this account. */
        public JSONObject push() throws Exception {
            // Queued pushes come first; only when the queue is empty does this block on the
            // socket, up to its read timeout.
            return pushes.isEmpty() ? new JSONObject(in.readLine()) : pushes.poll();
        }

        /** The pushes that have arrived, without waiting. */
        public List<JSONObject> drain() throws Exception {
            while (in.ready()) pushes.add(new JSONObject(in.readLine()));
            // The result is a copy, and the queue is cleared, so each push is returned by drain at
            // most once.
            List<JSONObject> list = new ArrayList<>(pushes);
            pushes.clear();
            return list;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
