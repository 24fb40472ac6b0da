/*
 * Holds the IM plugin's process-wide state and converts messaging SDK objects into org.json values
 * for the plugin's callers. initEnv must run first: it stores the application context and fills
 * the G_ globals from the JSON embedded in the bundled www/js/env.js asset, and it throws if that
 * asset cannot be read or parsed. The notification entrance and icon fields are static settings
 * that makeStatusBarNotificationConfig copies into each config, so they must be assigned before it
 * is called. Each single-object converter returns null on any exception, and each list converter
 * drops those nulls, so one bad item shortens the array instead of failing the whole call.
 */
package com.lorvinor.plugin.im;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.lorvinor.plugin.std.XUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImBasic {
    // app_key
    public static final String  APP_KEY             = "YOUR_NIM_APP_KEY";

    public static final String  ROLE_PATIENT        = "huanzhe";    //患者角色
    public static final String  ROLE_DOCTOR         = "yisheng";    //医生角色
    public static final String  ROLE_ASSISTANT      = "yizhu";      //医生助理角色

    public static final String IM_IMAGE_CAT = "image";
    public static final boolean IM_STORAGE_ON_SDCARD = false;  // true表示外部存储，false表示内部存储
    public static final boolean SDK_STORAGE_ON_SDCARD = false; // true表示外部存储，false表示内部存储
    public static final boolean PRELOAD_ATTACH = true;          // true表示收到消息后自动下载档案，
    public static final int THUMBNAIL_SIZE = 0;                 // 最大缩略图尺寸(px)
    public static final String SDK_STORAGE_DIR_NAME = "nim";    // SDK的存储根目录
    public static final String IM_STORAGE_DIR_NAME = "nimx";    // 我方应用的存储根目录
    public static String IM_DB_NAME = "im_db.db";        // IM应用数据库名称


    /**
     * Null until initEnv runs. It is set to the application context, not to the context the caller
     * passed in.
     */
    public static Context   appContext = null;              //应用全局上下文

    public static String    G_VERSION     = "";             //全局变量，当前版本号。
    /**
     * Assigned by initEnv. It stays INVALID_CLIENT when CLIENT_TYPE is missing or is neither 0 nor
     * 1.
     */
    public static ClientType G_CLIENT_TYPE = ClientType.INVALID_CLIENT;                     //全局变量，客户端类型。
    public static boolean   G_DEBUG       = false;          //全局变量，调试模式。
    public static boolean   G_TESTING     = false;          //全局变量，测试模式。

    /**
     * Read by makeStatusBarNotificationConfig on each call, so a change applies only to configs
     * built after it.
     */
    public static Class<? extends Activity> notificationEntrance = null;    //Notification点击入口
    public static int notificationSmallIconId = 0;  //Notification图标

    public static String myAccount = "";     //自己的帐号
    public static String myRole = "";        //自己的角色

    /**
     * Missing keys fall back to defaults: VERSION to an empty string, CLIENT_TYPE to -1 and so
     * INVALID_CLIENT, DEBUG and TESTING to false. A read or parse failure surfaces as the
     * RuntimeException from doReadEnvJson. In that case appContext is already set but the G_
     * values keep their previous contents.
     */
    public static void initEnv(Context context) {
        appContext = context.getApplicationContext();

        //读取本地js配置文件（解析json）
        JSONObject configJson = doReadEnvJson(context);
        G_VERSION = configJson.optString("VERSION");
        G_CLIENT_TYPE = ClientType.typeOfValue(configJson.optInt("CLIENT_TYPE", -1));
        G_DEBUG = configJson.optBoolean("DEBUG");
        G_TESTING = configJson.optBoolean("TESTING");
    }

    /**
     * Reads available() bytes from the asset in one read and decodes them with the platform
     * charset. It then keeps the text from the first '{' through the last '}', so a script such as
     * var env = {"DEBUG": true}; yields {"DEBUG": true} for the JSON parser.
     */
    private static JSONObject doReadEnvJson(Context context) {
        JSONObject configJson = null;
        //读取js文件内容
        try (InputStream ins = context.getAssets().open("www/js/env.js")) {
            int len = ins.available();
            byte[] buf = new byte[len];
            int readLen = ins.read(buf);
            String jsText = new String(buf, 0, readLen, Charset.defaultCharset());
            //提取json文本
            int beginPos = jsText.indexOf('{');
            int endPos = jsText.lastIndexOf('}') + 1;
            String jsonText = jsText.substring(beginPos, endPos);
            //解析json
            configJson = new JSONObject(jsonText);
        } catch (Exception e) {
            e.printStackTrace();
            //使用运行时异常抛出
            throw new RuntimeException(e);
        }
        return configJson;
    }

    //是否是主进程
    private static int msIsMainProcess = -1;
    /**
     * Caches the answer in msIsMainProcess (-1 not yet checked, 1 main, 0 other), so the process
     * lookup runs only on the first call. The main process is the one whose name equals the
     * package name; a secondary process such as pkg:remote does not match.
     */
    public static boolean inMainProcess(Context context) {
        if (msIsMainProcess == -1) {    //第一次执行时进行判断
            String packageName = context.getPackageName();
            String processName = doGetProcessName(context);
            msIsMainProcess = packageName.equals(processName) ? 1 : 0;
        }
        return msIsMainProcess != 0;
    }
    //获取进程名称
    private static final String doGetProcessName(Context context) {
        String processName = null;
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        while (true) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == android.os.Process.myPid()) {
                    processName = info.processName;
                    break;
                }
            }
            // go home
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
            // take a rest and again
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                //ignore
            }
        }
    }

    /**
     * Both roots come from getDir with MODE_PRIVATE, so they sit in the app's internal storage and
     * are created if absent.
     */
    public static File getSdkStorageRootDir(Context context) {
        return context.getDir(SDK_STORAGE_DIR_NAME, Context.MODE_PRIVATE);
    }
    public static File getMyStorageRootDir(Context context) {
        return context.getDir(IM_STORAGE_DIR_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the constant's position in the StatusCode declaration, so the numbers callers see
     * follow that enum's order, not any code the constant carries.
     */
    public static int statusCodeToValue(StatusCode statusCode) {
        return statusCode.ordinal();
    }

    /**
     * The do-not-disturb window spans 00:00 to 24:00, the whole day. Switching it on when
     * notifications are disabled therefore silences every status-bar notification, and when they
     * are enabled the window is off.
     */
    public static StatusBarNotificationConfig makeStatusBarNotificationConfig(boolean isNotifyEnabled) {
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        config.notificationEntrance = notificationEntrance; // 点击后打开的Activity
        config.notificationSmallIconId = notificationSmallIconId;
        config.hideContent = false;         // 隐藏通知栏消息详情
        config.downTimeToggle = !isNotifyEnabled;
        config.downTimeBegin = "00:00";
        config.downTimeEnd = "24:00";
        return config;
    }

    /**
     * Enum fields are written as their getValue() integers, and deliveryStatus goes through
     * DeliveryStatusEnum, so it is one of -1, 0, 1 or 2. Extensions, push content and push payload
     * are written only when non-null. Any exception, including a failed attachment cast, makes the
     * result null, and messagesToJsonArray skips it.
     */
    public static JSONObject messageToJson(IMMessage message) {
        JSONObject messageJson;
        try {
            messageJson = new JSONObject();
            messageJson.put("uuid", message.getUuid());
            messageJson.put("sessionId", message.getSessionId());
            messageJson.put("sessionType", message.getSessionType().getValue());
            messageJson.put("msgType", message.getMsgType().getValue());
            messageJson.put("fromAccount", message.getFromAccount());
            messageJson.put("fromNick", message.getFromNick());
            messageJson.put("direct", message.getDirect().getValue());
            messageJson.put("time", message.getTime());
            messageJson.put("content", message.getContent());
            messageJson.put("deliveryStatus", DeliveryStatusEnum.fromMsgStatus(message.getStatus()).getValue());
            messageJson.put("attachStatus", message.getAttachStatus().getValue());
            if (message.getLocalExtension() != null) {
                messageJson.put("localExtension", XUtil.mapToJson(message.getLocalExtension()));
            }
            if (message.getRemoteExtension() != null) {
                messageJson.put("remoteExtension", XUtil.mapToJson(message.getRemoteExtension()));
            }
            if (message.getPushContent() != null) {
                messageJson.put("apnsContent", message.getPushContent());
            }
            if (message.getPushPayload() != null) {
                messageJson.put("apnsPayload", XUtil.mapToJson(message.getPushPayload()));
            }
            //填充附件
            messageJson.put("hasAttach", message.getAttachment() != null);
            if (message.getAttachment() != null) {
                switch (message.getMsgType()) {
                    case image:
                    {
                        ImageAttachment imageAttach = (ImageAttachment) message.getAttachment();
                        JSONObject imageJson = new JSONObject();
                        imageJson.put("url", imageAttach.getUrl());
                        imageJson.put("thumbUrl", null);
                        imageJson.put("path", imageAttach.getPath());
                        imageJson.put("thumbPath", imageAttach.getThumbPath());
                        imageJson.put("size", imageAttach.getSize());
                        imageJson.put("width", imageAttach.getWidth());
                        imageJson.put("height", imageAttach.getHeight());
                        messageJson.put("image", imageJson);
                    }
                    break;
                    case custom:
                    {
                        // Custom messages must carry a CustomAttachment. Any other attachment
                        // class makes this cast throw, and the whole message converts to null.
                        CustomAttachment customAttachment = (CustomAttachment) message.getAttachment();
                        messageJson.put("customJson", customAttachment.getCustomJson());
                    }
                    break;
                    case notification:
                    {
                        NotificationAttachment notificationAttachement = (NotificationAttachment) message.getAttachment();
                        JSONObject notificationJson = new JSONObject();
                        notificationJson.put("notificationType", notificationAttachement.getType().getValue());
                        // Only member-change notifications get source and targets. The source is
                        // the message sender, and targets keep the order getTargets returns them
                        // in.
                        if (notificationAttachement instanceof MemberChangeAttachment) {
                            MemberChangeAttachment memberChangeAttachment = (MemberChangeAttachment) notificationAttachement;
                            notificationJson.put("source", message.getFromAccount());
                            JSONArray targetsJsonArray = new JSONArray();
                            for (String target : memberChangeAttachment.getTargets()) {
                                targetsJsonArray.put(target);
                            }
                            notificationJson.put("targets", targetsJsonArray);
                        }
                        messageJson.put("notification", notificationJson);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            messageJson = null;
        }
        return messageJson;
    }

    /**
     * Keeps input order and leaves out messages that fail to convert, so the array can be shorter
     * than the list. A null list throws NullPointerException from the loop.
     */
    public static JSONArray messagesToJsonArray(List<IMMessage> messageList) {
        JSONArray array = new JSONArray();
        for (IMMessage message : messageList) {
            JSONObject jsonMessage = ImBasic.messageToJson(message);
            if (jsonMessage != null) {
                array.put(jsonMessage);
            }
        }
        return array;
    }

    /**
     * Follows the same null-on-failure rule as messageToJson. Keys describing the contact's latest
     * message carry a msg prefix, and that message's status is mapped through DeliveryStatusEnum.
     */
    public static JSONObject recentContactToJson(RecentContact recentContact) {
        JSONObject messageJson;
        try {
            messageJson = new JSONObject();
            messageJson.put("sessionId", recentContact.getContactId());
            messageJson.put("sessionType", recentContact.getSessionType().getValue());
            messageJson.put("unreadCount", recentContact.getUnreadCount());
            messageJson.put("msgUuid", recentContact.getRecentMessageId());
            messageJson.put("msgFromAccount", recentContact.getFromAccount());
            messageJson.put("msgType", recentContact.getMsgType().getValue());
            messageJson.put("msgTime", recentContact.getTime());
            messageJson.put("msgContent", recentContact.getContent());
            messageJson.put("msgDeliveryStatus", DeliveryStatusEnum.fromMsgStatus(recentContact.getMsgStatus()).getValue());
        } catch (Exception e) {
            messageJson = null;
        }
        return messageJson;
    }

    public static JSONArray recentContactsToJsonArray(List<RecentContact> messageList) {
        JSONArray array = new JSONArray();
        for (RecentContact message : messageList) {
            JSONObject jsonMessage = ImBasic.recentContactToJson(message);
            if (jsonMessage != null) {
                array.put(jsonMessage);
            }
        }
        return array;
    }

    /**
     * progress is transferred divided by total as a double; for example, 512 of 2048 bytes gives
     * 0.25. A total of 0 yields NaN or infinity, which JSONObject.put rejects, so the result is
     * then null.
     */
    public static JSONObject makeAttachmentProgressJson(AttachmentProgress progress) {
        JSONObject progressJson;
        try {
            progressJson = new JSONObject();
            progressJson.put("uuid", progress.getUuid());
            progressJson.put("progress", ((double) progress.getTransferred())/progress.getTotal());
        } catch (Exception e) {
            progressJson = null;
        }
        return progressJson;
    }

    /**
     * Copies the strings in order. Unlike the other list converters, there is no per-item
     * conversion that could fail and be skipped.
     */
    public static JSONArray stringsToJsonArray(List<String> stringList) {
        JSONArray array = new JSONArray();
        for (String tem : stringList) {
            array.put(tem);
        }
        return array;
    }

    /**
     * Produces an object with key and value taken from first and second. A null second leaves the
     * value key out, because put with a null value removes the mapping. A null pair throws inside
     * the try and yields null, which keyValuesToToJsonArray skips.
     */
    public static JSONObject keyValueToJson(Pair<String, String> mapItem) {
        JSONObject itemJson;
        try {
            itemJson = new JSONObject();
            itemJson.put("key", mapItem.first);
            itemJson.put("value", mapItem.second);
        } catch (Exception e) {
            itemJson = null;
        }
        return itemJson;
    }

    public static JSONArray keyValuesToToJsonArray(List<Pair<String,String>> listMap) {
        JSONArray array = new JSONArray();
        for (Pair<String,String> mapItem : listMap) {
            JSONObject itemJson = keyValueToJson(mapItem);
            if (itemJson != null) {
                array.put(itemJson);
            }
        }
        return array;
    }

    /**
     * Writes the team type as its getValue() integer, and mute and isMyTeam as booleans. Any
     * exception gives null, which teamsToJsonArray drops.
     */
    public static JSONObject teamToJson(Team team) {
        JSONObject teamJson;
        try {
            teamJson = new JSONObject();
            teamJson.put("teamId",      team.getId());
            teamJson.put("teamType",    team.getType().getValue());
            teamJson.put("teamName",    team.getName());
            teamJson.put("creator",     team.getCreator());
            teamJson.put("createTime",  team.getCreateTime());
            teamJson.put("introduce",   team.getIntroduce());
            teamJson.put("announcement",team.getAnnouncement());
            teamJson.put("memberCount", team.getMemberCount());
            teamJson.put("mute",        team.mute());
            teamJson.put("isMyTeam",    team.isMyTeam());
        } catch (Exception e) {
            teamJson = null;
        }
        return teamJson;
    }

    public static JSONArray teamsToJsonArray(List<Team> teamList) {
        JSONArray array = new JSONArray();
        for (Team tem : teamList) {
            JSONObject jsonTeam = teamToJson(tem);
            if (jsonTeam != null) {
                array.put(jsonTeam);
            }
        }
        return array;
    }

    /**
     * Follows the same null-on-failure rule. teamMemberType is the object returned by getType, not
     * a getValue() integer.
     */
    public static JSONObject teamMemberToJson(TeamMember member) {
        JSONObject memberJson;
        try {
            memberJson = new JSONObject();
            memberJson.put("teamId",    member.getTid());
            memberJson.put("account",   member.getAccount());
            memberJson.put("teamMemberType", member.getType());
            memberJson.put("teamNick",  member.getTeamNick());
            memberJson.put("isInTeam",  member.isInTeam());
        } catch (Exception e) {
            memberJson = null;
        }
        return memberJson;
    }

    public static JSONArray teamMembersToJsonArray(List<TeamMember> teamMemberList) {
        JSONArray array = new JSONArray();
        for (TeamMember tem : teamMemberList) {
            JSONObject jsonTeamMember = teamMemberToJson(tem);
            if (jsonTeamMember != null) {
                array.put(jsonTeamMember);
            }
        }
        return array;
    }

    /**
     * mute is the inverse of FriendService.isNeedMessageNotify for the account, so each user costs
     * one SDK service call. If that call throws, the user converts to null and
     * userInfosToJsonArray leaves it out.
     */
    public static JSONObject userInfoToJson(NimUserInfo userInfo) {
        JSONObject userJson;
        try {
            userJson = new JSONObject();
            userJson.put("account", userInfo.getAccount());
            userJson.put("name", userInfo.getName());
            userJson.put("mobile", userInfo.getMobile());
            userJson.put("email", userInfo.getEmail());
            userJson.put("gender", userInfo.getGenderEnum().getValue());
            userJson.put("birthday", userInfo.getBirthday());
            userJson.put("signature", userInfo.getSignature());
            userJson.put("avatar", userInfo.getAvatar());
            userJson.put("mute", !NIMClient.getService(FriendService.class).isNeedMessageNotify(userInfo.getAccount()));
        } catch (Exception e) {
            userJson = null;
        }
        return userJson;
    }

    public static JSONArray userInfosToJsonArray(List<NimUserInfo> userInfoList) {
        JSONArray array = new JSONArray();
        for (NimUserInfo userInfo : userInfoList) {
            JSONObject jsonUserInfo = userInfoToJson(userInfo);
            if (jsonUserInfo != null) {
                array.put(jsonUserInfo);
            }
        }
        return array;
    }

    /**
     * Adds keys only when they carry information: a code of 0 is omitted and a null throwable adds
     * no exception key, so makeErrorJson(0, null) returns an empty object. It never returns null.
     */
    public static JSONObject makeErrorJson(int code, Throwable throwable) {
        JSONObject errorJson = new JSONObject();
        try {
            if (code != 0) {
                errorJson.put("code", code);
            }
            if (throwable != null) {
                errorJson.put("exception", throwable.toString());
            }
        } catch (Exception e) {
            //ignore
        }
        return errorJson;
    }

    /**
     * Mirrors the push fields of messageToJson: apnsText and the push payload are written as
     * apnsContent and apnsPayload only when non-null. Any exception makes the result null, and
     * customNotificationsToJsonArray skips it.
     */
    public static JSONObject customNotificationToJson(CustomNotification notification) {
        JSONObject notificationJson;
        try {
            notificationJson = new JSONObject();
            notificationJson.put("sessionId", notification.getSessionId());
            notificationJson.put("sessionType", notification.getSessionType().getValue());
            notificationJson.put("fromAccount", notification.getFromAccount());
            notificationJson.put("time", notification.getTime());
            notificationJson.put("content", notification.getContent());
            if (notification.getApnsText() != null) {
                notificationJson.put("apnsContent", notification.getApnsText());
            }
            if (notification.getPushPayload() != null) {
                notificationJson.put("apnsPayload", XUtil.mapToJson(notification.getPushPayload()));
            }
        } catch (Exception e) {
            notificationJson = null;
        }
        return notificationJson;
    }

    public static JSONArray customNotificationsToJsonArray(List<CustomNotification> notificationList) {
        JSONArray array = new JSONArray();
        for (CustomNotification notification : notificationList) {
            JSONObject jsonNotification = customNotificationToJson(notification);
            if (jsonNotification != null) {
                array.put(jsonNotification);
            }
        }
        return array;
    }
}
