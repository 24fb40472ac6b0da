/*
 * Bridges JavaScript calls from a Cordova web view to the NIMClient instant-messaging services.
 * execute moves each call onto the UI thread, and doImExecute routes the action name to one exec
 * method. Each exec method reads positional arguments from CordovaArgs, calls an SDK service and
 * answers through the caller's CallbackContext, mostly from an asynchronous RequestCallback.
 * Outgoing messages are built from a JSON spec by doCreateMessageBySpec, and actions on an
 * existing message first resolve its uuid through doQueryMessageByUuid. State kept across calls is
 * the window callback stored by bindWin, plus the account and role that openLocalCache and login
 * write into ImBasic.
 */
package com.lorvinor.plugin.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.CustomNotificationConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.lorvinor.plugin.std.CordovaUtil;
import com.lorvinor.plugin.std.XUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImPlugin extends CordovaPlugin {
    /**
     * Both helpers get this plugin at construction, so they can reach back into it, for example
     * through getWinCallbackContext; imCallingWin is used here to announce an outgoing message
     * before it is sent, and imObservers is started by the init action.
     */
    protected final ImCallingWin imCallingWin = new ImCallingWin(this);
    protected final ImObservers imObservers = new ImObservers(this);

    /**
     * Read once from ImBasic when the plugin object is constructed, so a later change to
     * ImBasic.appContext is not seen here; it is passed to ImFileUtil when an image message is
     * written to disk.
     */
    private final Context mContext = ImBasic.appContext;
    /**
     * Holds the context from the most recent bindWin call and is null until then; a second bindWin
     * replaces the first, so window events go to one receiver at a time.
     */
    private CallbackContext mWinCallbackContext = null; // only one
    /**
     * Gives the helper classes the window channel; returns null if bindWin has not run yet.
     */
    protected CallbackContext getWinCallbackContext() {
        return mWinCallbackContext;
    }

    /**
     * No plugin-specific setup happens here; global observers are registered only when JavaScript
     * calls the init action.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    /**
     * Always returns true to Cordova, even for an unknown action, because the real work is posted
     * to the UI thread and finishes later; an unknown action is then reported through
     * callbackContext with code 0. The parameters are final so the Runnable can capture them.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args,
                           final CallbackContext callbackContext) throws JSONException {
        Log.d("ImPlugin", String.format("execute(action='%s', ...)", action));
        // Every action runs inside this Runnable on the activity's UI thread, after execute has
        // already returned true, so all answers reach JavaScript asynchronously.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!doImExecute(action, args, callbackContext)) {
                    CordovaUtil.callbackError(callbackContext, 0,
                            new Exception("unknown im action: " + action));
                }
            }
        });
        return true;
    }
    /**
     * Returns false only when no branch matches the action name. If an exec method throws, the
     * catch reports the exception with code 0 and rs keeps its initial true, so execute does not
     * add an unknown-action error: for example, if execLogin throws while reading its arguments,
     * the caller gets one error and nothing more.
     */
    private boolean doImExecute(String action, CordovaArgs args,
                                CallbackContext callbackContext) {
        boolean rs = true;
        try {
            // The context of this call becomes the window channel, and the answer is a
            // BindWinResultEvent sent through it instead of a plain success; later window events
            // are reached through getWinCallbackContext.
            if (action.equals("bindWin")) {
                this.mWinCallbackContext = callbackContext;
                CordovaUtil.callWinWithBoolean(this.mWinCallbackContext,
                        "BindWinResultEvent", "ok", true);
            }
            else if (action.equals("init")) {
                // init takes no arguments; execInit registers the process-wide observers and
                // succeeds at once with no payload.
                rs = execInit(args, callbackContext);
            }
            else if (action.equals("openLocalCache")) {
                rs = execOpenLocalCache(args, callbackContext);
            }
            else if (action.equals("login")) {
                rs = execLogin(args, callbackContext);
            }
            else if (action.equals("logout")) {
                rs = execLogout(args, callbackContext);
            }
            else if (action.equals("sendMessage")) {
                rs = execSendMessage(args, callbackContext);
            }
            else if (action.equals("resendMessage")) {
                rs = execResendMessage(args, callbackContext);
            }
            else if (action.equals("downloadAttachment")) {
                rs = execDownloadAttachment(args, callbackContext);
            }
            else if (action.equals("saveMessageToLocal")) {
                rs = execSaveMessageToLocal(args, callbackContext);
            }
            else if (action.equals("queryRecentContacts")) {
                rs = execQueryRecentContacts(args, callbackContext);
            }
            else if (action.equals("getTotalUnreadCount")) {
                rs = execGetTotalUnreadCount(args, callbackContext);
            }
            else if (action.equals("clearUnreadCount")) {
                rs = execClearUnreadCount(args, callbackContext);
            }
            else if (action.equals("deleteRecentContact")) {
                rs = execDeleteRecentContact(args, callbackContext);
            }
            else if (action.equals("setChattingAccount")) {
                rs = execSetChattingAccount(args, callbackContext);
            }
            else if (action.equals("queryMessageByUuid")) {
                rs = execQueryMessageByUuid(args, callbackContext);
            }
            else if (action.equals("queryMessageListLast")) {
                rs = execQueryMessageListLast(args, callbackContext);
            }
            else if (action.equals("queryMessageListByUuid")) {
                rs = execQueryMessageListByUuid(args, callbackContext);
            }
            else if (action.equals("searchMessageHistory")) {
                rs = execSearchMessageHistory(args, callbackContext);
            }
            else if (action.equals("pullMessageHistory")) {
                rs = execPullMessageHistory(args, callbackContext);
            }
            else if (action.equals("deleteMessage")) {
                rs = execDeleteMessage(args, callbackContext);
            }
            else if (action.equals("toggleNotification")) {
                rs = execToggleNotification(args, callbackContext);
            }
            else if (action.equals("muteTeam")) {
                rs = execMuteTeam(args, callbackContext);
            }
            else if (action.equals("queryTeamList")) {
                rs = execQueryTeamList(args, callbackContext);
            }
            else if (action.equals("queryTeam")) {
                rs = execQueryTeam(args, callbackContext);
            }
            else if (action.equals("queryTeamMemberList")) {
                rs = execQueryTeamMemberList(args, callbackContext);
            }
            else if (action.equals("queryTeamMember")) {
                rs = execQueryTeamMember(args, callbackContext);
            }
            else if (action.equals("queryUserInfo")) {
                rs = execQueryUserInfo(args, callbackContext);
            }
            else if (action.equals("fetchUserInfos")) {
                rs = execFetchUserInfos(args, callbackContext);
            }
            else if (action.equals("sendCustomNotification")) {
                rs = execSendCustomNotification(args, callbackContext);
            }
            else {
                rs = false;
            }
        }
        catch (Exception e) {
            CordovaUtil.callbackError(callbackContext, 0, e);
        }
        return rs;
    }

    private boolean execInit(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // 注册全局监听者
        imObservers.observeGlobal();

        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }
    /**
     * Reads account from index 0 and role from index 2 and skips index 1, so it accepts the same
     * argument layout as login, where index 1 is the token. The synchronous openLocalCache result
     * decides the answer: false becomes error code -1, true a success with no payload.
     */
    private boolean execOpenLocalCache(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String account = CordovaUtil.cordovaArgsGetString(args, 0);
        String role = CordovaUtil.cordovaArgsGetString(args, 2);

        // Account and role are stored before the SDK call, so they stay set even when opening the
        // cache fails.
        ImBasic.myAccount = account;
        ImBasic.myRole = role;

        // execute
        if (!NIMClient.getService(AuthService.class).openLocalCache(account)) {
            CordovaUtil.callbackError(callbackContext, -1, null);
        }
        else {
            CordovaUtil.callbackSuccessWithNone(callbackContext);
        }
        return true;
    }
    /**
     * Account and role go into ImBasic before the login request, so they are set even if login
     * later fails. The outcome arrives asynchronously: onFailed forwards the SDK's code,
     * onException uses code 0, and success carries no payload.
     */
    private boolean execLogin(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String account = CordovaUtil.cordovaArgsGetString(args, 0);
        String token = CordovaUtil.cordovaArgsGetString(args, 1);
        String role = CordovaUtil.cordovaArgsGetString(args, 2);

        ImBasic.myAccount = account;
        ImBasic.myRole = role;

        // execute
        LoginInfo loginInfo = new LoginInfo(account, token);
        NIMClient.getService(AuthService.class).login(loginInfo).setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(LoginInfo param) {
                CordovaUtil.callbackSuccessWithNone(callbackContext);
            }
        });
        return true;
    }
    /**
     * Calls logout and reports success at once without waiting for any result; ImBasic.myAccount
     * and myRole keep their values.
     */
    private boolean execLogout(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        AuthService authService = NIMClient.getService(AuthService.class);
        authService.logout();
        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }

    /**
     * Unlike most exec methods it catches its own exceptions, so a bad spec such as an unknown
     * msgType is reported here with code 0 and doImExecute still sees true. Arguments are session
     * id, numeric session type, message spec, optional config and optional extra options, at
     * indices 0 to 4.
     */
    private boolean execSendMessage(CordovaArgs args, CallbackContext callbackContext) {
        try {
            // argv
            String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
            // The integer from JavaScript is turned into a SessionTypeEnum through typeOfValue, so
            // the caller sends the enum's numeric values; the same conversion appears in every
            // action that takes a session.
            SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));
            JSONObject messageSpecJson = CordovaUtil.cordovaArgsGetJson(args, 2);
            JSONObject configJson = CordovaUtil.cordovaArgsGetJson(args, 3);
            JSONObject otherOptsJson = CordovaUtil.cordovaArgsGetJson(args, 4);

            // 创建消息
            IMMessage message = doCreateMessageBySpec(sessionId, sessionType, messageSpecJson, configJson, otherOptsJson);

            // 发送消息
            doSendMessageAndCallback(message, callbackContext);
        }
        catch (Exception e) {
            CordovaUtil.callbackError(callbackContext, 0, e);
        }
        return true;
    }
    /**
     * Builds an unsent message in three steps: the body from specJson, then delivery flags from
     * configJson, then sender, extensions and push fields from otherOptsJson. A null configJson or
     * otherOptsJson skips that step entirely, and inside each object a missing or JSON-null key
     * leaves that field as the message or new config already has it.
     */
    private IMMessage doCreateMessageBySpec(String sessionId, SessionTypeEnum sessionType,
            JSONObject specJson, JSONObject configJson, JSONObject otherOptsJson) throws Exception {
        // 创建消息
        IMMessage rs;
        // msgType is compared with the numeric values of MsgTypeEnum, and only text, image and
        // custom are handled; any other number throws, and a missing msgType makes getInt throw
        // JSONException.
        int msgType = specJson.getInt("msgType");
        if (msgType == MsgTypeEnum.text.getValue()) {
            rs = MessageBuilder.createTextMessage(sessionId, sessionType, specJson.getString("content"));
        }
        else if (msgType == MsgTypeEnum.image.getValue()) {
            // The image arrives as Base64 text in imageData; it is decoded, written to a new file
            // in the IM_IMAGE_CAT category, and the File for that new name is what the SDK
            // receives, so the message points at this local copy.
            String filename = ImFileUtil.createNewCatFile(mContext, ImBasic.IM_IMAGE_CAT, Base64.decode(specJson.getString("imageData"), Base64.DEFAULT));
            File file = ImFileUtil.getCatFileFile(mContext, ImBasic.IM_IMAGE_CAT, filename);
            rs = MessageBuilder.createImageMessage(sessionId, sessionType, file);
        }
        else if (msgType == MsgTypeEnum.custom.getValue()) {
            // The customJson object is wrapped in a CustomAttachment, which becomes the attachment
            // of a custom message; a missing customJson makes getJSONObject throw.
            JSONObject customJson = specJson.getJSONObject("customJson");
            rs = MessageBuilder.createCustomMessage(sessionId, sessionType, new CustomAttachment(customJson));
        }
        else {
            throw new Exception("unknown msg type of spec: " + msgType);
        }

        // 设置配置项
        if (configJson != null) {
            // All flags are set on one new CustomMessageConfig, which then replaces the message's
            // config as a whole.
            CustomMessageConfig config = new CustomMessageConfig();
            if (!configJson.isNull("enableHistory")) {
                config.enableHistory = configJson.getBoolean("enableHistory");
            }
            if (!configJson.isNull("enableApns")) {
                // JavaScript uses the Apns key names while the SDK fields are enablePush and
                // enablePushNick; execSendCustomNotification uses the same mapping.
                config.enablePush = configJson.getBoolean("enableApns");
            }
            if (!configJson.isNull("enableApnsNick")) {
                config.enablePushNick = configJson.getBoolean("enableApnsNick");
            }
            if (!configJson.isNull("enableRoaming")) {
                config.enableRoaming = configJson.getBoolean("enableRoaming");
            }
            if (!configJson.isNull("enableRoute")) {
                config.enableRoute = configJson.getBoolean("enableRoute");
            }
            if (!configJson.isNull("enableSelfSync")) {
                config.enableSelfSync = configJson.getBoolean("enableSelfSync");
            }
            if (!configJson.isNull("enableUnreadCount")) {
                config.enableUnreadCount = configJson.getBoolean("enableUnreadCount");
            }
            rs.setConfig(config);
        }

        // 其它选项
        if (otherOptsJson != null) {
            // isNull is true both for an absent key and for an explicit null, so either one leaves
            // the field untouched.
            if (!otherOptsJson.isNull("fromAccount")) {
                rs.setFromAccount(otherOptsJson.getString("fromAccount"));
            }
            if (!otherOptsJson.isNull("localExtension")) {
                // Extension and payload objects are turned into maps with XUtil.jsonToMap before
                // being set; a value that is not a JSON object makes getJSONObject throw.
                rs.setLocalExtension(XUtil.jsonToMap(otherOptsJson.getJSONObject("localExtension")));
            }
            if (!otherOptsJson.isNull("remoteExtension")) {
                rs.setRemoteExtension(XUtil.jsonToMap(otherOptsJson.getJSONObject("remoteExtension")));
            }
            if (!otherOptsJson.isNull("apnsContent")) {
                rs.setPushContent(otherOptsJson.getString("apnsContent"));
            }
            if (!otherOptsJson.isNull("apnsPayload")) {
                rs.setPushPayload(XUtil.jsonToMap(otherOptsJson.getJSONObject("apnsPayload")));
            }
        }
        return rs;
    }
    /**
     * The will-send event goes to the window before sendMessage is called, so the window learns of
     * the message before any success or error callback. false is passed as the resend flag,
     * whereas execResendMessage passes true. On success the same message object is serialised and
     * returned under the key message.
     */
    private void doSendMessageAndCallback(final IMMessage message, final CallbackContext callbackContext) {
        // 1, 通知前台消息即将发送
        imCallingWin.fireWillSendMessageEvent(message);

        // 2, 发送消息
        NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(Void param) {
                CordovaUtil.callbackSuccessWithJson(callbackContext, "message", ImBasic.messageToJson(message));
            }
        });
    }
    /**
     * Looks the message up by uuid, then sends that stored message again with the resend flag
     * true; a uuid that matches nothing fails with code -1 from doQueryMessageByUuid. Unlike a
     * first send, no will-send event is fired and success carries no message payload.
     */
    private boolean execResendMessage(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        String uuid = CordovaUtil.cordovaArgsGetString(args, 0);

        // execute
        doQueryMessageByUuid(uuid, new RequestCallback<IMMessage>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(final IMMessage message) {
                // This nested request runs only after the lookup succeeded, so each failure path
                // reports once, either from the lookup or from the send.
                NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onException(Throwable exception) {
                        CordovaUtil.callbackError(callbackContext, 0, exception);
                    }
                    @Override
                    public void onFailed(int code) {
                        CordovaUtil.callbackError(callbackContext, code, null);
                    }
                    @Override
                    public void onSuccess(Void param) {
                        CordovaUtil.callbackSuccessWithNone(callbackContext);
                    }
                });
            }
        });
        return true;
    }
    /**
     * Resolves the uuid to a message and then downloads its attachment, with thumb selecting the
     * thumbnail; success carries no payload. Errors from the lookup and from the download both
     * reach the caller with the codes the SDK gives, or -1 when the uuid matches nothing.
     */
    private boolean execDownloadAttachment(CordovaArgs args, final CallbackContext callbackContext) throws Exception {
        // argv
        String uuid = CordovaUtil.cordovaArgsGetString(args, 0);
        final boolean thumb = CordovaUtil.cordovaArgsGetBoolean(args, 1);

        // execute
        doQueryMessageByUuid(uuid, new RequestCallback<IMMessage>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(IMMessage message) {
                NIMClient.getService(MsgService.class).downloadAttachment(message, thumb).setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onException(Throwable exception) {
                        CordovaUtil.callbackError(callbackContext, 0, exception);
                    }
                    @Override
                    public void onFailed(int code) {
                        CordovaUtil.callbackError(callbackContext, code, null);
                    }
                    @Override
                    public void onSuccess(Void param) {
                        CordovaUtil.callbackSuccessWithNone(callbackContext);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Takes the same five arguments as sendMessage and builds the message the same way, but stores
     * it in the local store through saveMessageToLocal instead of sending it, and fires no
     * will-send event. Exceptions while building the message are not caught here, so doImExecute
     * reports them with code 0.
     */
    private boolean execSaveMessageToLocal(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        final String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        final SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));
        final JSONObject messageSpecJson = CordovaUtil.cordovaArgsGetJson(args, 2);
        JSONObject configJson = CordovaUtil.cordovaArgsGetJson(args, 3);
        JSONObject otherOptsJson = CordovaUtil.cordovaArgsGetJson(args, 4);

        // 创建消息
        final IMMessage message = doCreateMessageBySpec(sessionId, sessionType, messageSpecJson, configJson, otherOptsJson);

        // 保存到本地
        NIMClient.getService(MsgService.class).saveMessageToLocal(message, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(Void param) {
                // The message object built above is serialised after saving, and returned under
                // the key message.
                CordovaUtil.callbackSuccessWithJson(callbackContext, "message", ImBasic.messageToJson(message));
            }
        });
        return true;
    }
    /**
     * Takes no arguments and returns the whole recent-contact list under the key recentContacts,
     * without paging or filters.
     */
    private boolean execQueryRecentContacts(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RequestCallback<List<RecentContact>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(List<RecentContact> recents) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "recentContacts",
                        ImBasic.recentContactsToJsonArray(recents));
            }
        });
        return true;
    }
    /**
     * getTotalUnreadCount is read synchronously, so the answer goes out at once with no request
     * callback.
     */
    private boolean execGetTotalUnreadCount(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        int totalUnreadCount = NIMClient.getService(MsgService.class).getTotalUnreadCount();
        CordovaUtil.callbackSuccessWithInt(callbackContext, "totalUnreadCount", totalUnreadCount);
        return true;
    }
    /**
     * Clears the unread count of one session, identified by id and numeric session type, and
     * reports success at once because the call returns no result to wait for.
     */
    private boolean execClearUnreadCount(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));

        // clear
        NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, sessionType);
        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }
    /**
     * deleteRecentContact2 takes the session id and type, so the caller needs no RecentContact
     * record; success is reported immediately after the call.
     */
    private boolean execDeleteRecentContact(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));

        // delete
        NIMClient.getService(MsgService.class).deleteRecentContact2(sessionId, sessionType);
        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }
    /**
     * Passes the session id and type to setChattingAccount and reports success at once; the call
     * returns nothing to wait for.
     */
    private boolean execSetChattingAccount(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));

        // set
        NIMClient.getService(MsgService.class).setChattingAccount(sessionId, sessionType);
        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }

    /**
     * Answers with the one message whose uuid matches, serialised by ImBasic.messageToJson under
     * the key message; a uuid that matches nothing fails with code -1.
     */
    private boolean execQueryMessageByUuid(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String uuid = CordovaUtil.cordovaArgsGetString(args, 0);

        // callback
        doQueryMessageByUuid(uuid, new RequestCallback<IMMessage>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(IMMessage message) {
                CordovaUtil.callbackSuccessWithJson(callbackContext, "message", ImBasic.messageToJson(message));
            }
        });
        return true;
    }
    /**
     * Turns the list query for one uuid into a single-message callback. SDK failures and
     * exceptions pass straight through to the given callback, while a successful but empty answer
     * becomes onFailed(-1). Resend, download, single query, list-by-uuid and delete all build on
     * this, so the -1 code here is what each of them reports for an unknown uuid.
     */
    private void doQueryMessageByUuid(String uuid, final RequestCallback<IMMessage> callback) {
        // 查询不到消息时以 -1 回调失败
        NIMClient.getService(MsgService.class).queryMessageListByUuid(Arrays.asList(uuid)).setCallback(new RequestCallback<List<IMMessage>>() {
            @Override
            public void onException(Throwable exception) {
                callback.onException(exception);
            }
            @Override
            public void onFailed(int code) {
                callback.onFailed(code);
            }
            @Override
            public void onSuccess(List<IMMessage> param) {
                // Only the first element is used if several come back; a null list, an empty list
                // and a null first element all leave message null.
                IMMessage message = null;
                if (param != null && !param.isEmpty()) {
                    message = param.get(0);
                }

                if (message != null) {
                    callback.onSuccess(message);
                }
                else {
                    callback.onFailed(-1);
                }
            }
        });
    }
    /**
     * Gets the newest messages of a session: the anchor is an empty message stamped
     * Long.MAX_VALUE, later than any real message time, and the query runs in the QUERY_OLD
     * direction from there. With limit 20, at most the 20 most recent messages of that session
     * come back.
     */
    private boolean execQueryMessageListLast(CordovaArgs args,
            final CallbackContext callbackContext) throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));
        int limit = CordovaUtil.cordovaArgsGetInt(args, 2);

        // query
        IMMessage anchor = MessageBuilder.createEmptyMessage(sessionId, sessionType, Long.MAX_VALUE);
        NIMClient.getService(MsgService.class).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, limit, false).setCallback(new RequestCallback<List<IMMessage>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(List<IMMessage> messages) {
                // The result list is serialised as a whole and sent under the key messages.
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "messages", ImBasic.messagesToJsonArray(messages));
            }
        });
        return true;
    }
    /**
     * Pages backwards from a known message: the uuid is resolved first, and the message found
     * becomes the anchor of a QUERY_OLD query of up to limit messages. A uuid that matches nothing
     * fails with -1 before any list query starts.
     */
    private boolean execQueryMessageListByUuid(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        String uuid = CordovaUtil.cordovaArgsGetString(args, 0);
        final int limit = CordovaUtil.cordovaArgsGetInt(args, 1);

        // query
        doQueryMessageByUuid(uuid, new RequestCallback<IMMessage>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(IMMessage anchor) {
                NIMClient.getService(MsgService.class).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, limit, false).setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onException(Throwable exception) {
                        CordovaUtil.callbackError(callbackContext, 0, exception);
                    }
                    @Override
                    public void onFailed(int code) {
                        CordovaUtil.callbackError(callbackContext, code, null);
                    }
                    @Override
                    public void onSuccess(List<IMMessage> param) {
                        CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "messages", ImBasic.messagesToJsonArray(param));
                    }
                });
            }
        });
        return true;
    }
    /**
     * Searches one session for messages matching keyword, optionally from one sender, starting
     * from an anchor stamped one unit before the given time; for time 1000 the anchor sits at 999.
     * At most limit messages come back under the key messages.
     */
    private boolean execSearchMessageHistory(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        final String keyword = CordovaUtil.cordovaArgsGetString(args, 0);
        final String fromAccount = CordovaUtil.cordovaArgsGetString(args, 1);
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 2);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 3));
        long time = CordovaUtil.cordovaArgsGetLong(args, 4);
        final int limit = CordovaUtil.cordovaArgsGetInt(args, 5);

        // query
        IMMessage anchor = MessageBuilder.createEmptyMessage(sessionId, sessionType, time - 1);
        // An empty or null fromAccount passes null as the sender list instead of a list holding
        // one empty name; any other value becomes a one-element list.
        NIMClient.getService(MsgService.class).searchMessageHistory(keyword,
                (null != fromAccount && !TextUtils.isEmpty(fromAccount)) ? Arrays.asList(fromAccount) : null,
                anchor,
                limit
        ).setCallback(new RequestCallback<List<IMMessage>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(List<IMMessage> messages) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "messages", ImBasic.messagesToJsonArray(messages));
            }
        });
        return true;
    }
    /**
     * Pulls one session's history through pullMessageHistory, starting at an anchor stamped time -
     * 1 and returning up to limit messages under the key messages. The true argument is the SDK's
     * persist flag, which stores the pulled messages locally as well.
     */
    private boolean execPullMessageHistory(CordovaArgs args,
            final CallbackContext callbackContext) throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));
        long time = CordovaUtil.cordovaArgsGetLong(args, 2);
        int limit = CordovaUtil.cordovaArgsGetInt(args, 3);

        // query
        IMMessage anchor = MessageBuilder.createEmptyMessage(sessionId, sessionType, time - 1);
        NIMClient.getService(MsgService.class).pullMessageHistory(anchor, limit, true).setCallback(new RequestCallback<List<IMMessage>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(List<IMMessage> messages) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "messages", ImBasic.messagesToJsonArray(messages));
            }
        });
        return true;
    }
    /**
     * Resolves the uuid to a message and deletes it with deleteChattingHistory, which gives no
     * result here, so success follows right after the call; a uuid that matches nothing fails with
     * -1.
     */
    private boolean execDeleteMessage(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        String uuid = CordovaUtil.cordovaArgsGetString(args, 0);

        // query
        doQueryMessageByUuid(uuid, new RequestCallback<IMMessage>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(IMMessage message) {
                NIMClient.getService(MsgService.class).deleteChattingHistory(message);

                CordovaUtil.callbackSuccessWithNone(callbackContext);
            }
        });
        return true;
    }

    /**
     * Switches SDK notifications through a static NIMClient call rather than a service, and
     * succeeds at once.
     */
    private boolean execToggleNotification(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        boolean on = CordovaUtil.cordovaArgsGetBoolean(args, 0);

        // toggle
        NIMClient.toggleNotification(on);
        CordovaUtil.callbackSuccessWithNone(callbackContext);
        return true;
    }
    /**
     * Sets or clears mute for one team by id; the result arrives asynchronously, with SDK failure
     * codes passed on and exceptions reported as code 0.
     */
    private boolean execMuteTeam(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        String teamId = CordovaUtil.cordovaArgsGetString(args, 0);
        boolean mute = CordovaUtil.cordovaArgsGetBoolean(args, 1);

        // execute
        NIMClient.getService(TeamService.class).muteTeam(teamId, mute).setCallback(new RequestCallback<Void>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(Void param) {
                CordovaUtil.callbackSuccessWithNone(callbackContext);
            }
        });
        return true;
    }
    /**
     * Takes no arguments and returns every team the SDK lists, converted by
     * ImBasic.teamsToJsonArray under the key teams.
     */
    private boolean execQueryTeamList(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        NIMClient.getService(TeamService.class).queryTeamList().setCallback(new RequestCallback<List<Team>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(List<Team> param) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "teams", ImBasic.teamsToJsonArray(param));
            }
        });
        return true;
    }
    /**
     * Returns one team by id, converted by ImBasic.teamToJson under the key team; failures carry
     * the SDK's code.
     */
    private boolean execQueryTeam(CordovaArgs args, final CallbackContext callbackContext) throws Exception {
        // argv
        String teamId = CordovaUtil.cordovaArgsGetString(args, 0);

        // query
        NIMClient.getService(TeamService.class).queryTeam(teamId).setCallback(new RequestCallback<Team>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(Team param) {
                CordovaUtil.callbackSuccessWithJson(callbackContext, "team", ImBasic.teamToJson(param));
            }
        });
        return true;
    }
    /**
     * callbackContext is not declared final here, but it is effectively final, which is enough for
     * the anonymous callback to capture it.
     */
    private boolean execQueryTeamMemberList(CordovaArgs args, CallbackContext callbackContext)
            throws Exception {
        // argv
        String teamId = CordovaUtil.cordovaArgsGetString(args, 0);

        // query
        NIMClient.getService(TeamService.class).queryMemberList(teamId).setCallback(new RequestCallback<List<TeamMember>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(List<TeamMember> param) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "teamMembers", ImBasic.teamMembersToJsonArray(param));
            }
        });
        return true;
    }
    /**
     * Queries one member by team id and account, and answers only for a current member.
     */
    private boolean execQueryTeamMember(CordovaArgs args, final CallbackContext callbackContext) throws Exception {
        // argv
        String teamId = CordovaUtil.cordovaArgsGetString(args, 0);
        String account = CordovaUtil.cordovaArgsGetString(args, 1);

        // query
        NIMClient.getService(TeamService.class).queryTeamMember(teamId, account).setCallback(new RequestCallback<TeamMember>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(TeamMember param) {
                // A member record that exists but is no longer in the team is treated as not found
                // and fails with -1, so success always carries a current member under the key
                // teamMember.
                if (param.isInTeam()) {
                    CordovaUtil.callbackSuccessWithJson(callbackContext, "teamMember", ImBasic.teamMemberToJson(param));
                }
                else{
                    CordovaUtil.callbackError(callbackContext, -1, null);
                }
            }
        });
        return true;
    }

    /**
     * Reads the user info synchronously, with no request callback; a null result becomes error -1,
     * otherwise the info goes out under the key userInfo.
     */
    private boolean execQueryUserInfo(CordovaArgs args,
            final CallbackContext callbackContext) throws Exception {
        // argv
        String account = CordovaUtil.cordovaArgsGetString(args, 0);

        // query
        NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(account);
        if (null == userInfo) {
            CordovaUtil.callbackError(callbackContext, -1, null);
        }
        else {
            CordovaUtil.callbackSuccessWithJson(callbackContext, "userInfo", ImBasic.userInfoToJson(userInfo));
        }
        return true;
    }
    /**
     * Fetches info for several accounts asynchronously and returns it under the key userInfos.
     */
    private boolean execFetchUserInfos(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        JSONArray accounts = CordovaUtil.cordovaArgsGetJsonArray(args, 0);
        // The JSON array is copied into a List<String> because fetchUserInfo takes a list;
        // getString coerces non-string entries to text, and an empty array yields an empty list.
        List<String> accountList = new ArrayList<String>();
        for (int i = 0; i < accounts.length(); i++) {
            accountList.add(accounts.getString(i));
        }

        // query
        NIMClient.getService(UserService.class).fetchUserInfo(accountList).setCallback(new RequestCallback<List<NimUserInfo>>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }
            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }
            @Override
            public void onSuccess(List<NimUserInfo> param) {
                CordovaUtil.callbackSuccessWithJsonArray(callbackContext, "userInfos", ImBasic.userInfosToJsonArray(param));
            }
        });
        return true;
    }

    /**
     * Builds a CustomNotification for one session, where content, config and extra options are
     * each optional and left unset when null, then sends it and reports success with no payload.
     * Unlike a message, nothing is stored or echoed back.
     */
    private boolean execSendCustomNotification(CordovaArgs args, final CallbackContext callbackContext)
            throws Exception {
        // argv
        String sessionId = CordovaUtil.cordovaArgsGetString(args, 0);
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(CordovaUtil.cordovaArgsGetInt(args, 1));
        String content = CordovaUtil.cordovaArgsGetString(args, 2);
        JSONObject configJson = CordovaUtil.cordovaArgsGetJson(args, 3);
        JSONObject otherOptsJson = CordovaUtil.cordovaArgsGetJson(args, 4);

        // 创建通知
        final CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(sessionType);

        if (null != content) {
            notification.setContent(content);
        }
        // Only three config flags are read here: enableApns and enableApnsNick map to the push
        // flags, and enableUnreadCount keeps its name; other keys in configJson are ignored.
        if (null != configJson) {
            CustomNotificationConfig nimConfig = new CustomNotificationConfig();
            if (!configJson.isNull("enableApns")) {
                nimConfig.enablePush = configJson.getBoolean("enableApns");
            }
            if (!configJson.isNull("enableApnsNick")) {
                nimConfig.enablePushNick = configJson.getBoolean("enableApnsNick");
            }
            if (!configJson.isNull("enableUnreadCount")) {
                nimConfig.enableUnreadCount = configJson.getBoolean("enableUnreadCount");
            }
            notification.setConfig(nimConfig);
        }
        if (null != otherOptsJson) {
            if (!otherOptsJson.isNull("isSendToOnlineUserOnly")) {
                // isSendToOnlineUserOnly, apnsContent and apnsPayload are each applied only when
                // present and not null; the push payload goes through XUtil.jsonToMap like a
                // message's apnsPayload.
                notification.setSendToOnlineUserOnly(otherOptsJson.getBoolean("isSendToOnlineUserOnly"));
            }
            if (!otherOptsJson.isNull("apnsContent")) {
                notification.setApnsText(otherOptsJson.getString("apnsContent"));
            }
            if (!otherOptsJson.isNull("apnsPayload")) {
                notification.setPushPayload(XUtil.jsonToMap(otherOptsJson.getJSONObject("apnsPayload")));
            }
        }

        // 发送通知
        NIMClient.getService(MsgService.class).sendCustomNotification(notification).setCallback(new RequestCallback<Void>() {
            @Override
            public void onException(Throwable exception) {
                CordovaUtil.callbackError(callbackContext, 0, exception);
            }

            @Override
            public void onFailed(int code) {
                CordovaUtil.callbackError(callbackContext, code, null);
            }

            @Override
            public void onSuccess(Void param) {
                CordovaUtil.callbackSuccessWithNone(callbackContext);
            }
        });
        return true;
    }
}
