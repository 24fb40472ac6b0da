/*
 * Wraps a JSON object as a message attachment for the messaging SDK. toJson ignores the send flag
 * and returns the object's text, or an empty string when no object is held.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import org.json.JSONObject;

public  class CustomAttachment implements MsgAttachment {

    private static final long serialVersionUID = 1L;

    private JSONObject mCustomJson = null;

    public CustomAttachment(JSONObject customJson) {
        mCustomJson = customJson;
    }

    public JSONObject getCustomJson() {
        return  mCustomJson;
    }

    @Override
    public String toJson(boolean send) {
        return mCustomJson != null ? mCustomJson.toString() : "";
    }

}
