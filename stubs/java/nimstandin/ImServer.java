// Stand-in IM server (see README and stubs/): not the vendor's cloud, which can't be reached here.
// On 127.0.0.1 it answers the LBS, logins, routes messages and custom notifications, keeps history,
// offline pushes and uploaded files, and answers team and user queries from stubs/nim-data.json.
// The wire: one JSON object a line; a request {"id", "op", ...} gets {"re": id, "code", ...},
// pushes are {"msg": {...}} and {"notify": {...}}.
package nimstandin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts, teams, history, offline pushes and uploaded files live only in this process's memory,
 * so they are lost when it ends, unlike on the vendor's cloud. That includes invites and mute
 * changes, which alter the loaded JSON and are never written back to the data file.
 */
public final class ImServer {
    private final JSONObject accounts;
    private final JSONObject teams;
    private final ServerSocket server;
    private final Map<String, PrintWriter> online = new HashMap<>();
    private final Map<String, List<JSONObject>> offline = new HashMap<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();

    private ImServer(JSONObject data, int port) throws IOException, JSONException {
        accounts = data.getJSONObject("accounts");
        teams = data.getJSONObject("teams");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server with the data file (the setting nim.data, else stubs/nim-data.json) on port (0: any); returns the port. */
    public static int start(int port) throws IOException, JSONException {
        String file = System.getProperty("nim.data", "stubs/nim-data.json");
        ImServer s = new ImServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)), port);
        Thread accept = new Thread(s::accept, "im-server");
        accept.setDaemon(true);
        accept.start();
        return s.server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in IM server: -Dnim.lbs=127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "im-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // server closed
        }
    }

    private void serve(Socket s) {
        String[] me = {null};
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject req = new JSONObject(line);
                synchronized (this) {
                    JSONObject answer;
                    try {
                        answer = handle(req, me, out).put("code", 200);
                    } catch (Refused e) {
                        answer = new JSONObject().put("code", e.code);
                    }
                    send(out, answer.put("re", req.optInt("id")));
                    if ("login".equals(req.getString("op")) && answer.getInt("code") == 200) {
                        List<JSONObject> kept = offline.remove(me[0]);
                        if (kept != null) for (JSONObject push : kept) send(out, push);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // connection gone
        }
        synchronized (this) {
            if (me[0] != null) online.remove(me[0]);
        }
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private static void send(PrintWriter out, JSONObject json) {
        synchronized (out) {
            out.println(json);
        }
    }

    private JSONObject handle(JSONObject req, String[] me, PrintWriter out) throws Refused, JSONException {
        String op = req.getString("op");
        if (op.equals("lbs")) return new JSONObject().put("link", "127.0.0.1:" + server.getLocalPort());
        if (op.equals("login")) {
            JSONObject account = accounts.optJSONObject(req.optString("account"));
            if (account == null || !account.getString("token").equals(req.optString("token"))) throw new Refused(302);
            me[0] = req.getString("account");
            online.put(me[0], out);
            JSONObject muted = new JSONObject();
            for (Iterator<String> it = teams.keys(); it.hasNext(); ) {
                String tid = it.next();
                JSONObject member = member(tid, me[0]);
                if (member != null && member.optBoolean("mute")) muted.put(tid, true);
            }
            return new JSONObject().put("friends", account.optJSONObject("notify") != null ? account.getJSONObject("notify") : new JSONObject())
                    .put("mutedTeams", muted);
        }
        if (me[0] == null) throw new Refused(1000);
        String tid = req.optString("tid");
        switch (op) {
            case "msg": {
                JSONObject msg = req.getJSONObject("msg").put("from", me[0]).put("fromNick", accounts.getJSONObject(me[0]).optString("name"));
                route(msg, me[0], new JSONObject().put("msg", msg), true);
                JSONObject config = msg.optJSONObject("config");
                if (config == null || config.optBoolean("enableHistory", true)) history.add(msg);
                return new JSONObject();
            }
            case "notify": {
                JSONObject notify = req.getJSONObject("notify").put("from", me[0]).put("time", System.currentTimeMillis());
                route(notify, me[0], new JSONObject().put("notify", notify), !notify.optBoolean("onlineOnly", true));
                return new JSONObject();
            }
            case "up": {
                String url = req.isNull("url") ? "nos://" + UUID.randomUUID() : req.getString("url");
                byte[] data = Base64.getDecoder().decode(req.getString("data"));
                files.computeIfAbsent(url, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
                return new JSONObject().put("url", url);
            }
            case "down": {
                ByteArrayOutputStream file = files.get(req.getString("url"));
                if (file == null) throw new Refused(404);
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(file.toByteArray()));
            }
            case "history": {
                String sessionId = req.getString("sessionId");
                boolean team = req.getInt("sessionType") == 1;
                JSONArray msgs = new JSONArray();
                for (int i = history.size() - 1; i >= 0 && msgs.length() < req.getInt("limit"); i--) {
                    JSONObject m = history.get(i);
                    String from = m.getString("from"), to = m.getString("sessionId");
                    boolean inSession = team ? m.getInt("sessionType") == 1 && to.equals(sessionId)
                            : m.getInt("sessionType") == 0 && (from.equals(me[0]) && to.equals(sessionId) || from.equals(sessionId) && to.equals(me[0]));
                    if (inSession && m.getLong("time") <= req.getLong("before")) msgs.put(m);
                }
                return new JSONObject().put("msgs", msgs);
            }
            case "teams": {
                JSONArray list = new JSONArray();
                for (Iterator<String> it = teams.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject member = member(id, me[0]);
                    if (member != null && member.optBoolean("inTeam", true)) list.put(teamJson(id, me[0]));
                }
                return new JSONObject().put("teams", list);
            }
            case "team":
                return new JSONObject().put("team", teamJson(tid, me[0]));
            case "members": {
                JSONArray list = new JSONArray();
                JSONObject members = team(tid).getJSONObject("members");
                for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                    JSONObject member = memberJson(tid, it.next());
                    if (member.getBoolean("inTeam")) list.put(member);
                }
                return new JSONObject().put("members", list);
            }
            case "member":
                if (!team(tid).getJSONObject("members").has(req.getString("account"))) throw new Refused(404);
                return new JSONObject().put("member", memberJson(tid, req.getString("account")));
            case "muteTeam":
                team(tid);
                if (member(tid, me[0]) == null) throw new Refused(802);
                member(tid, me[0]).put("mute", req.getBoolean("mute"));
                return new JSONObject();
            case "invite": {
                JSONObject inviter = team(tid).getJSONObject("members").optJSONObject(me[0]);
                if (inviter == null || !inviter.optBoolean("inTeam", true) || inviter.optInt("type") == 0) throw new Refused(802);
                JSONArray targets = req.getJSONArray("targets");
                for (int i = 0; i < targets.length(); i++) {
                    if (!accounts.has(targets.getString(i))) throw new Refused(404);
                }
                for (int i = 0; i < targets.length(); i++) {
                    team(tid).getJSONObject("members").put(targets.getString(i), new JSONObject().put("type", 0));
                }
                JSONObject msg = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("sessionId", tid)
                        .put("sessionType", 1).put("msgType", 5).put("from", me[0]).put("time", System.currentTimeMillis())
                        .put("attach", new JSONObject().put("type", 0).put("targets", targets).toString());
                route(msg, me[0], new JSONObject().put("msg", msg), true);
                history.add(msg);
                return new JSONObject();
            }
            case "users": {
                JSONArray list = new JSONArray();
                JSONArray asked = req.getJSONArray("accounts");
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject account = accounts.optJSONObject(asked.getString(i));
                    if (account == null) continue;
                    JSONObject user = new JSONObject(account.toString()).put("account", asked.getString(i));
                    user.remove("token");
                    user.remove("notify");
                    list.put(user);
                }
                return new JSONObject().put("users", list);
            }
            default:
                throw new Refused(414);
        }
    }

    /** To the other account (P2P) or the team's members but the sender; kept for offline ones when keep. */
    private void route(JSONObject item, String from, JSONObject push, boolean keep) throws Refused, JSONException {
        List<String> to = new ArrayList<>();
        String sessionId = item.getString("sessionId");
        if (item.getInt("sessionType") == 1) {
            JSONObject member = member(sessionId, from);
            if (member == null || !member.optBoolean("inTeam", true)) throw new Refused(802);
            JSONObject members = team(sessionId).getJSONObject("members");
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                String account = it.next();
                if (!account.equals(from) && members.getJSONObject(account).optBoolean("inTeam", true)) to.add(account);
            }
        } else {
            if (!accounts.has(sessionId)) throw new Refused(404);
            to.add(sessionId);
        }
        for (String account : to) {
            PrintWriter out = online.get(account);
            if (out != null) send(out, push);
            else if (keep) offline.computeIfAbsent(account, k -> new ArrayList<>()).add(push);
        }
    }

    private JSONObject team(String tid) throws Refused {
        JSONObject team = teams.optJSONObject(tid);
        if (team == null) throw new Refused(803);
        return team;
    }

    private JSONObject member(String tid, String account) throws JSONException {
        JSONObject team = teams.optJSONObject(tid);
        return team == null ? null : team.getJSONObject("members").optJSONObject(account);
    }

    private JSONObject memberJson(String tid, String account) throws JSONException {
        JSONObject member = member(tid, account);
        return new JSONObject().put("tid", tid).put("account", account).put("type", member.optInt("type"))
                .put("nick", member.optString("nick", null)).put("inTeam", member.optBoolean("inTeam", true));
    }

    private JSONObject teamJson(String tid, String me) throws JSONException, Refused {
        JSONObject json = new JSONObject(team(tid).toString()).put("id", tid);
        JSONObject members = (JSONObject) json.remove("members");
        int count = 0;
        for (Iterator<String> it = members.keys(); it.hasNext(); ) {
            if (members.getJSONObject(it.next()).optBoolean("inTeam", true)) count++;
        }
        JSONObject mine = members.optJSONObject(me);
        boolean in = mine != null && mine.optBoolean("inTeam", true);
        return json.put("memberCount", count).put("mute", in && mine.optBoolean("mute")).put("isMyTeam", in);
    }
}
