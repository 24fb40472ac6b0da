// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** A message; toJson/fromJson are its form on the wire (local = false) and on disk (local = true). */
public class IMMessage {
    /**
     * Public fields in this stub, whereas the SDK's IMMessage is an interface, read and changed
     * only through its methods.
     */
    public String uuid;
    public String sessionId;
    public SessionTypeEnum sessionType;
    public MsgTypeEnum msgType;
    public String fromAccount;
    public String fromNick;
    public MsgDirectionEnum direct = MsgDirectionEnum.Out;
    public long time;
    public String content;
    public MsgStatusEnum status = MsgStatusEnum.sending;
    public AttachStatusEnum attachStatus = AttachStatusEnum.def;
    public MsgAttachment attachment;
    public CustomMessageConfig config;
    private Map<String, Object> localExtension;
    private Map<String, Object> remoteExtension;
    private String pushContent;
    private Map<String, Object> pushPayload;

    public String getUuid() { return uuid; }
    public String getSessionId() { return sessionId; }
    public SessionTypeEnum getSessionType() { return sessionType; }
    public MsgTypeEnum getMsgType() { return msgType; }
    public String getFromAccount() { return fromAccount; }
    public String getFromNick() { return fromNick; }
    public MsgDirectionEnum getDirect() { return direct; }
    public long getTime() { return time; }
    public String getContent() { return content; }
    public MsgStatusEnum getStatus() { return status; }
    public AttachStatusEnum getAttachStatus() { return attachStatus; }
    public MsgAttachment getAttachment() { return attachment; }
    public Map<String, Object> getLocalExtension() { return localExtension; }
    public Map<String, Object> getRemoteExtension() { return remoteExtension; }
    public String getPushContent() { return pushContent; }
    public Map<String, Object> getPushPayload() { return pushPayload; }

    public void setConfig(CustomMessageConfig config) { this.config = config; }
    public void setFromAccount(String fromAccount) { this.fromAccount = fromAccount; }
    public void setLocalExtension(Map<String, Object> map) { localExtension = map; }
    public void setRemoteExtension(Map<String, Object> map) { remoteExtension = map; }
    public void setPushContent(String pushContent) { this.pushContent = pushContent; }
    public void setPushPayload(Map<String, Object> map) { pushPayload = map; }

    public JSONObject toJson(boolean local) throws JSONException {
        JSONObject json = new JSONObject().put("uuid", uuid).put("sessionId", sessionId)
                .put("sessionType", sessionType.getValue()).put("msgType", msgType.getValue())
                .put("from", fromAccount).put("fromNick", fromNick).put("time", time).put("content", content)
                .put("attach", attachment == null ? null : attachment.toJson(!local))
                .put("config", Core.fieldsToJson(config)).put("remoteExt", Core.mapToJson(remoteExtension))
                .put("pushContent", pushContent).put("pushPayload", Core.mapToJson(pushPayload));
        if (local) {
            json.put("direct", direct.getValue()).put("status", status.name())
                    .put("attachStatus", attachStatus.getValue()).put("localExt", Core.mapToJson(localExtension));
        }
        return json;
    }

    public static IMMessage fromJson(JSONObject json) throws JSONException {
        IMMessage m = new IMMessage();
        m.uuid = json.getString("uuid");
        m.sessionId = json.getString("sessionId");
        m.sessionType = SessionTypeEnum.typeOfValue(json.getInt("sessionType"));
        m.msgType = MsgTypeEnum.typeOfValue(json.getInt("msgType"));
        m.fromAccount = json.optString("from", null);
        m.fromNick = json.optString("fromNick", null);
        m.time = json.getLong("time");
        m.content = json.optString("content", null);
        String attach = json.optString("attach", null);
        if (attach != null) {
            if (m.msgType == MsgTypeEnum.image) {
                m.attachment = ImageAttachment.fromJson(new JSONObject(attach));
            } else if (m.msgType == MsgTypeEnum.notification) {
                m.attachment = MemberChangeAttachment.fromJson(new JSONObject(attach));
            } else if (Core.parser != null) {
                m.attachment = Core.parser.parse(attach);
            }
        }
        if (json.has("config")) {
            m.config = Core.jsonToFields(json.getJSONObject("config"), new CustomMessageConfig());
        }
        m.remoteExtension = Core.jsonToMap(json.optJSONObject("remoteExt"));
        m.pushContent = json.optString("pushContent", null);
        m.pushPayload = Core.jsonToMap(json.optJSONObject("pushPayload"));
        if (json.has("status")) {
            m.direct = MsgDirectionEnum.values()[json.getInt("direct")];
            m.status = MsgStatusEnum.valueOf(json.getString("status"));
        } else {
            // from the server: a P2P session is named after the other account
            boolean mine = m.fromAccount != null && m.fromAccount.equals(Core.account);
            if (!mine && m.sessionType == SessionTypeEnum.P2P) m.sessionId = m.fromAccount;
            m.direct = mine ? MsgDirectionEnum.Out : MsgDirectionEnum.In;
            m.status = mine ? MsgStatusEnum.success : MsgStatusEnum.read;
        }
        m.attachStatus = AttachStatusEnum.values()[json.optInt("attachStatus")];
        m.localExtension = Core.jsonToMap(json.optJSONObject("localExt"));
        return m;
    }
}
