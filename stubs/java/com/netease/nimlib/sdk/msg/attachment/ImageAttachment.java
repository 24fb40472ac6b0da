// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

/** An image: its url on the server, its local path and thumbnail path, size in bytes, width, height. */
public class ImageAttachment implements MsgAttachment {
    private static final long serialVersionUID = 1L;

    public String url;
    public String path;
    public String thumbPath;
    public long size;
    public int width;
    public int height;

    public String getUrl() { return url; }
    public String getPath() { return path; }
    public String getThumbPath() { return thumbPath; }
    public long getSize() { return size; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** Local paths stay on this device: they are left out when sent. */
    @Override
    public String toJson(boolean send) {
        try {
            JSONObject json = new JSONObject().put("url", url).put("size", size).put("width", width).put("height", height);
            return (send ? json : json.put("path", path).put("thumbPath", thumbPath)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ImageAttachment fromJson(JSONObject json) {
        ImageAttachment a = new ImageAttachment();
        a.url = json.optString("url", null);
        a.path = json.optString("path", null);
        a.thumbPath = json.optString("thumbPath", null);
        a.size = json.optLong("size");
        a.width = json.optInt("width");
        a.height = json.optInt("height");
        return a;
    }
}
