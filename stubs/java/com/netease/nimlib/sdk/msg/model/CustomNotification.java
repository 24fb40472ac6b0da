// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** A custom notification; toJson/fromJson are its form on the wire. */
public class CustomNotification {
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private long time;
    private String content;
    private CustomNotificationConfig config;
    private boolean sendToOnlineUserOnly = true;
    private String apnsText;
    private Map<String, Object> pushPayload;

    public String getSessionId() { return sessionId; }
    public SessionTypeEnum getSessionType() { return sessionType; }
    public String getFromAccount() { return fromAccount; }
    public long getTime() { return time; }
    public String getContent() { return content; }
    public String getApnsText() { return apnsText; }
    public Map<String, Object> getPushPayload() { return pushPayload; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public void setSessionType(SessionTypeEnum sessionType) { this.sessionType = sessionType; }
    public void setContent(String content) { this.content = content; }
    public void setConfig(CustomNotificationConfig config) { this.config = config; }
    public void setSendToOnlineUserOnly(boolean only) { sendToOnlineUserOnly = only; }
    public void setApnsText(String apnsText) { this.apnsText = apnsText; }
    public void setPushPayload(Map<String, Object> map) { pushPayload = map; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("sessionId", sessionId).put("sessionType", sessionType.getValue())
                .put("from", fromAccount).put("time", time).put("content", content)
                .put("config", Core.fieldsToJson(config)).put("onlineOnly", sendToOnlineUserOnly)
                .put("apnsText", apnsText).put("pushPayload", Core.mapToJson(pushPayload));
    }

    public static CustomNotification fromJson(JSONObject json) throws JSONException {
        CustomNotification n = new CustomNotification();
        n.sessionId = json.getString("sessionId");
        n.sessionType = SessionTypeEnum.typeOfValue(json.getInt("sessionType"));
        n.fromAccount = json.optString("from", null);
        if (n.sessionType == SessionTypeEnum.P2P) n.sessionId = n.fromAccount;
        n.time = json.optLong("time");
        n.content = json.optString("content", null);
        if (json.has("config")) {
            n.config = Core.jsonToFields(json.getJSONObject("config"), new CustomNotificationConfig());
        }
        n.sendToOnlineUserOnly = json.optBoolean("onlineOnly", true);
        n.apnsText = json.optString("apnsText", null);
        n.pushPayload = Core.jsonToMap(json.optJSONObject("pushPayload"));
        return n;
    }
}
