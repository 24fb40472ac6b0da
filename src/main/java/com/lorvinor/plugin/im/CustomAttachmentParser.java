/*
 * Turns attachment text into a CustomAttachment by parsing it as a JSON object. Text that fails to
 * parse does not throw: the exception is swallowed and parse returns null.
 */
package com.lorvinor.plugin.im;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import org.json.JSONObject;

public class CustomAttachmentParser implements MsgAttachmentParser {

    private static final long serialVersionUID = 1L;

    @Override
    public MsgAttachment parse(String json) {
        JSONObject customJson = null;
        CustomAttachment attachment = null;
        try {
            customJson = new JSONObject(json);
            attachment = new CustomAttachment(customJson);
        } catch (Exception e) {
            //ignore
        }
        return attachment;
    }
}
