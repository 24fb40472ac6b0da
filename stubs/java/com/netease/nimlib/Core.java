// IM SDK stand-in (see README and stubs/): not the vendor's code. The engine behind the stand-in's
// services: the link to the stand-in IM server, the account's local data, observers and the SDK's
// status-bar notifications. Callbacks and events run on the main looper, socket work on "nim-worker".
package com.netease.nimlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nimlib.n.c.b.b;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Core {
    /** Error codes handed to onFailed, as the SDK's. */
    public static final int TIMEOUT = 408, BAD_PARAM = 414, NO_CONNECTION = 415, LOCAL = 1000;
    private static final int CHUNK = 16 * 1024;

    public static Context context;
    public static SDKOptions options;
    public static b lbs;
    public static MsgAttachmentParser parser;
    public static boolean notificationOn = true;
    /** The account whose local data is open (after login or openLocalCache). */
    public static String account;
    private static String chattingId;
    private static SessionTypeEnum chattingType;
    private static final List<IMMessage> messages = new ArrayList<>();
    /** Kept beside the messages: users, friends (account: notify), mutedTeams, hidden (session: time). */
    private static JSONObject kept = new JSONObject();
    private static final Map<String, List<Observer<Object>>> observers = new HashMap<>();
    private static Socket socket;
    private static PrintWriter out;
    private static final Map<Integer, BlockingQueue<JSONObject>> waiting = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nim-worker");
        t.setDaemon(true);
        return t;
    });

    /** A failure with the SDK's code. */
    public static final class Fail extends Exception {
        public final int code;

        public Fail(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    public interface Work<T> {
        T run() throws Exception;
    }

    public static synchronized void init(Context appContext, SDKOptions sdkOptions) {
        close();
        context = appContext;
        options = sdkOptions;
        lbs = new b();
        observers.clear();
        messages.clear();
        account = null;
        chattingId = null;
        notificationOn = true;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> InvocationFuture<T> async(Work<T> work) {
        InvocationFuture<T> future = new InvocationFuture<>();
        worker.execute(() -> {
            try {
                future.success(work.run());
            } catch (Fail e) {
                future.failed(e.code);
            } catch (Throwable e) {
                future.exception(e);
            }
        });
        return future;
    }

    @SuppressWarnings("unchecked")
    public static void observe(String event, Observer<?> observer, boolean register) {
        synchronized (observers) {
            List<Observer<Object>> list = observers.computeIfAbsent(event, k -> new ArrayList<>());
            list.remove(observer);
            if (register) list.add((Observer<Object>) observer);
        }
    }

    public static void emit(String event, Object value) {
        List<Observer<Object>> list;
        synchronized (observers) {
            list = new ArrayList<>(observers.getOrDefault(event, Collections.emptyList()));
        }
        post(() -> {
            for (Observer<Object> observer : list) observer.onEvent(value);
        });
    }

    // ~~ the link to the server: one JSON object a line; answers carry "re", pushes "msg" or "notify"

    /** One request on a fresh connection (the LBS). */
    public static JSONObject ask(String address, JSONObject request) throws IOException, JSONException {
        try (Socket s = open(address)) {
            new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true).println(request);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IOException("no answer from " + address);
            return new JSONObject(line);
        }
    }

    private static Socket open(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
        return s;
    }

    public static void connect(String address) throws Fail {
        try {
            Socket s = open(address);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (Core.class) {
                socket = s;
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            }
            Thread reader = new Thread(() -> read(s, in), "nim-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new Fail(NO_CONNECTION);
        }
    }

    private static void read(Socket s, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject json = new JSONObject(line);
                if (json.has("re")) {
                    BlockingQueue<JSONObject> queue = waiting.remove(json.getInt("re"));
                    if (queue != null) queue.offer(json);
                } else {
                    worker.execute(() -> push(json));
                }
            }
        } catch (IOException | JSONException e) {
            Log.i("core", "link closed: " + e);
        }
        boolean lost;
        synchronized (Core.class) {
            lost = socket == s;
            if (lost) socket = null;
        }
        if (lost) emit("status", StatusCode.NET_BROKEN);
    }

    public static JSONObject request(JSONObject request) throws Fail, JSONException, InterruptedException {
        PrintWriter o;
        synchronized (Core.class) {
            if (socket == null) throw new Fail(LOCAL);
            o = out;
        }
        int id = ids.incrementAndGet();
        BlockingQueue<JSONObject> queue = new ArrayBlockingQueue<>(1);
        waiting.put(id, queue);
        synchronized (o) {
            o.println(request.put("id", id));
        }
        JSONObject answer = queue.poll(10, TimeUnit.SECONDS);
        waiting.remove(id);
        if (answer == null) throw new Fail(TIMEOUT);
        int code = answer.optInt("code", 200);
        if (code != 200) throw new Fail(code);
        return answer;
    }

    public static void close() {
        Socket s;
        synchronized (Core.class) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static void push(JSONObject json) {
        try {
            if (json.has("msg")) {
                receive(IMMessage.fromJson(json.getJSONObject("msg")));
            } else if (json.has("notify")) {
                emit("customNotification", CustomNotification.fromJson(json.getJSONObject("notify")));
            }
        } catch (Exception e) {
            Log.i("core", "push dropped: " + e);
        }
    }

    // ~~ the account's local data, a JSON file under sdkStorageRootPath/<account>

    private static File dir(String acc) {
        return new File(options.sdkStorageRootPath, acc);
    }

    /** Opens the account's local data; without create, only when it is on disk already. */
    public static synchronized boolean open(String acc, boolean create) throws IOException, JSONException {
        if (TextUtils.isEmpty(acc)) return false;
        File file = new File(dir(acc), "data.json");
        if (!create && !file.exists()) return false;
        account = acc;
        messages.clear();
        kept = new JSONObject();
        if (file.exists()) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("messages");
            for (int i = 0; i < list.length(); i++) messages.add(IMMessage.fromJson(list.getJSONObject(i)));
            kept = data.getJSONObject("kept");
        }
        save();
        return true;
    }

    private static synchronized void save() throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (IMMessage m : messages) list.put(m.toJson(true));
        File file = new File(dir(account), "data.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("messages", list).put("kept", kept).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized JSONObject kept(String key) throws JSONException {
        if (!kept.has(key)) kept.put(key, new JSONObject());
        return kept.getJSONObject(key);
    }

    /** Keeps value under key.name, or as the whole of key when name is null. */
    public static synchronized void keep(String key, String name, Object value) throws IOException, JSONException {
        if (name == null) kept.put(key, value);
        else kept(key).put(name, value);
        save();
    }

    public static synchronized void store(IMMessage m) throws Fail, IOException, JSONException {
        if (account == null) throw new Fail(LOCAL);
        IMMessage old = find(m.uuid);
        if (old == null) messages.add(m);
        else messages.set(messages.indexOf(old), m);
        save();
    }

    public static synchronized void delete(IMMessage m) throws IOException, JSONException {
        if (messages.remove(find(m.uuid))) save();
    }

    public static synchronized IMMessage find(String uuid) {
        for (IMMessage m : messages) if (m.uuid.equals(uuid)) return m;
        return null;
    }

    /** A session's messages, oldest first (same time: as stored). */
    public static synchronized List<IMMessage> session(String sessionId, SessionTypeEnum type) {
        List<IMMessage> list = new ArrayList<>();
        for (IMMessage m : messages) {
            if (m.sessionId.equals(sessionId) && m.sessionType == type) list.add(m);
        }
        list.sort(Comparator.comparingLong(m -> m.time));
        return list;
    }

    private static String key(String sessionId, SessionTypeEnum type) {
        return type.getValue() + "/" + sessionId;
    }

    /** The session's recent contact, or null when it has no message since it was deleted. */
    public static synchronized RecentContact recent(String sessionId, SessionTypeEnum type) throws JSONException {
        List<IMMessage> list = session(sessionId, type);
        if (list.isEmpty()) return null;
        IMMessage newest = list.get(list.size() - 1);
        if (newest.time <= kept("hidden").optLong(key(sessionId, type), Long.MIN_VALUE)) return null;
        int unread = 0;
        for (IMMessage m : list) if (m.status == MsgStatusEnum.unread) unread++;
        return new RecentContact(newest, unread);
    }

    public static synchronized List<RecentContact> recents() throws JSONException {
        Map<String, IMMessage> sessions = new LinkedHashMap<>();
        for (IMMessage m : messages) sessions.put(key(m.sessionId, m.sessionType), m);
        List<RecentContact> list = new ArrayList<>();
        for (IMMessage m : sessions.values()) {
            RecentContact recent = recent(m.sessionId, m.sessionType);
            if (recent != null) list.add(recent);
        }
        list.sort((x, y) -> Long.compare(y.getTime(), x.getTime()));
        return list;
    }

    public static synchronized void hide(String sessionId, SessionTypeEnum type) throws IOException, JSONException {
        RecentContact recent = recent(sessionId, type);
        if (recent == null) return;
        keep("hidden", key(sessionId, type), recent.getTime());
        emit("recentDeleted", recent);
    }

    public static synchronized void clearUnread(String sessionId, SessionTypeEnum type) throws IOException, JSONException {
        for (IMMessage m : session(sessionId, type)) {
            if (m.status == MsgStatusEnum.unread) m.status = MsgStatusEnum.read;
        }
        save();
        emitRecent(sessionId, type);
    }

    public static void setChatting(String sessionId, SessionTypeEnum type) {
        chattingId = sessionId;
        chattingType = type;
    }

    public static void emitRecent(String sessionId, SessionTypeEnum type) throws JSONException {
        RecentContact recent = recent(sessionId, type);
        if (recent != null) emit("recent", Collections.singletonList(recent));
    }

    /** Where a received image and its thumbnail land under the SDK folder. */
    public static void localPaths(IMMessage m) {
        if (m.attachment instanceof ImageAttachment && ((ImageAttachment) m.attachment).path == null) {
            ImageAttachment image = (ImageAttachment) m.attachment;
            image.path = new File(dir(account), "image/" + m.uuid).getAbsolutePath();
            image.thumbPath = new File(dir(account), "thumb/" + m.uuid).getAbsolutePath();
        }
    }

    // ~~ messages

    public static Void send(IMMessage m) throws Exception {
        m.status = MsgStatusEnum.sending;
        store(m);
        try {
            if (m.attachment instanceof ImageAttachment) upload(m);
            request(new JSONObject().put("op", "msg").put("msg", m.toJson(false)));
            m.status = MsgStatusEnum.success;
        } catch (Fail e) {
            m.status = MsgStatusEnum.fail;
            throw e;
        } finally {
            store(m);
            emit("msgStatus", m);
            emitRecent(m.sessionId, m.sessionType);
        }
        return null;
    }

    private static void upload(IMMessage m) throws Exception {
        ImageAttachment image = (ImageAttachment) m.attachment;
        byte[] data = Files.readAllBytes(new File(image.path).toPath());
        m.attachStatus = AttachStatusEnum.transferring;
        try {
            String url = null;
            int off = 0;
            do {
                int n = Math.min(CHUNK, data.length - off);
                JSONObject answer = request(new JSONObject().put("op", "up").put("url", url)
                        .put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, off, off + n))));
                url = answer.getString("url");
                off += n;
                emit("progress", new AttachmentProgress(m.uuid, off, data.length));
            } while (off < data.length);
            image.url = url;
            m.attachStatus = AttachStatusEnum.transferred;
        } catch (Exception e) {
            m.attachStatus = AttachStatusEnum.fail;
            throw e;
        }
    }

    public static Void download(IMMessage m, boolean thumb) throws Exception {
        ImageAttachment image = (ImageAttachment) m.attachment;
        if (image.url == null) throw new Fail(BAD_PARAM);
        if (!thumb) m.attachStatus = AttachStatusEnum.transferring;
        try {
            byte[] data = Base64.getDecoder().decode(request(new JSONObject().put("op", "down").put("url", image.url)).getString("data"));
            File file = new File(thumb ? image.thumbPath : image.path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            emit("progress", new AttachmentProgress(m.uuid, data.length, data.length));
            if (!thumb) m.attachStatus = AttachStatusEnum.transferred;
        } catch (Exception e) {
            if (!thumb) m.attachStatus = AttachStatusEnum.fail;
            throw e;
        } finally {
            store(m);
            emit("msgStatus", m);
        }
        return null;
    }

    private static void receive(IMMessage m) throws Exception {
        if (find(m.uuid) != null) return;
        localPaths(m);
        boolean chatting = m.sessionId.equals(chattingId) && m.sessionType == chattingType;
        if (!chatting && m.direct == MsgDirectionEnum.In && (m.config == null || m.config.enableUnreadCount)) {
            m.status = MsgStatusEnum.unread;
        }
        store(m);
        if (m.attachment instanceof ImageAttachment && options.preloadAttach) {
            try {
                download(m, true);
            } catch (Exception e) {
                Log.i("core", "thumbnail not fetched: " + e);
            }
        }
        if (notificationOn && !chatting) notifyIncoming(m);
        emit("receive", Collections.singletonList(m));
        emitRecent(m.sessionId, m.sessionType);
    }

    public static boolean isNeedMessageNotify(String acc) {
        try {
            return kept("friends").optBoolean(acc, true);
        } catch (JSONException e) {
            return true;
        }
    }

    /** The SDK's status-bar notification for an incoming message, one per session. */
    private static void notifyIncoming(IMMessage m) throws JSONException {
        if (m.direct != MsgDirectionEnum.In || !isNeedMessageNotify(m.fromAccount)
                || (m.sessionType == SessionTypeEnum.Team && kept("mutedTeams").optBoolean(m.sessionId))) {
            return;
        }
        StatusBarNotificationConfig config = options.statusBarNotificationConfig;
        String nick = options.userInfoProvider == null ? null
                : options.userInfoProvider.getDisplayNameForMessageNotifier(m.fromAccount, m.sessionId, m.sessionType);
        if (nick == null) nick = m.fromAccount;
        MessageNotifierCustomization custom = options.messageNotifierCustomization;
        String text = custom == null ? null : custom.makeNotifyContent(nick, m);
        String ticker = custom == null ? null : custom.makeTicker(nick, m);
        Intent intent = config.notificationEntrance != null ? new Intent(context, config.notificationEntrance)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(config.notificationSmallIconId != 0 ? config.notificationSmallIconId : context.getApplicationInfo().icon)
                .setContentTitle(nick)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (!config.hideContent) {
            builder.setContentText(text != null ? text : m.content).setTicker(ticker != null ? ticker : m.content);
        }
        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = key(m.sessionId, m.sessionType);
        post(() -> nm.notify(tag, 0, notification));
    }

    // ~~ JSON helpers for the models

    public static JSONObject fieldsToJson(Object config) throws JSONException {
        if (config == null) return null;
        JSONObject json = new JSONObject();
        try {
            for (Field f : config.getClass().getFields()) json.put(f.getName(), f.get(config));
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return json;
    }

    public static <T> T jsonToFields(JSONObject json, T config) throws JSONException {
        try {
            for (Field f : config.getClass().getFields()) {
                if (json.has(f.getName())) f.setBoolean(config, json.getBoolean(f.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return config;
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return map == null ? null : new JSONObject(map);
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        if (json == null) return null;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, fromJsonValue(json.get(name)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJsonValue(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
