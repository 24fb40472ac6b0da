/*
 * Wraps the Cordova bridge in two directions: the cordovaArgsGet helpers read positional arguments
 * with a fixed fallback for JSON null, and the callback helpers send results to JS. One-shot
 * replies go through doCallbackSuccess or callbackError and always deliver a JSON object, while
 * the callWin helpers send {eventType, payload} messages over a window callback kept open for
 * further events. Each send is logged before it is made.
 */
package com.lorvinor.plugin.std;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 自用 cordova 相关的工具类
public class CordovaUtil {
    // 获取 cordova 参数，null 当作 null 处理
    public static String cordovaArgsGetString(CordovaArgs args, int index) throws JSONException {
        // optString runs only after isNull rules out null, so a JSON null comes back as Java null
        // instead of its string form.
        return (!args.isNull(index)) ? args.optString(index) : null;
    }

    // 获取 cordova 参数，null 当作 -1 处理
    public static int cordovaArgsGetInt(CordovaArgs args, int index) throws JSONException {
        // -1 doubles as the null marker, so a real -1 argument and a null one look the same to the
        // caller.
        return (!args.isNull(index)) ? args.getInt(index) : -1;
    }

    // 获取 cordova 参数，null 当作 -1 处理
    public static long cordovaArgsGetLong(CordovaArgs args, int index) throws JSONException {
        return (!args.isNull(index)) ? args.getLong(index) : -1;
    }

    // 获取 cordova 参数，null 当作 false 处理
    public static boolean cordovaArgsGetBoolean(CordovaArgs args, int index) throws JSONException {
        return (!args.isNull(index)) ? args.getBoolean(index) : false;
    }

    // 获取 cordova 参数，null 当作 null 处理
    public static JSONObject cordovaArgsGetJson(CordovaArgs args, int index) throws JSONException {
        return (!args.isNull(index)) ? args.getJSONObject(index) : null;
    }

    // 获取 cordova 参数，null 当作 null 处理
    public static JSONArray cordovaArgsGetJsonArray(CordovaArgs args, int index) throws JSONException {
        return (!args.isNull(index)) ? args.getJSONArray(index) : null;
    }

    // 回调成功: 回调无数据
    public static void callbackSuccessWithNone(CallbackContext callbackContext) {
        // With a null name the success payload is an empty JSON object {}.
        doCallbackSuccess(callbackContext, null, null);
    }

    // 回调成功: 回调字符串数据
    public static void callbackSuccessWithString(CallbackContext callbackContext, String name, String value) {
        doCallbackSuccess(callbackContext, name, value);
    }

    // 回调成功: 回调整数数据
    public static void callbackSuccessWithInt(CallbackContext callbackContext, String name, int value) {
        doCallbackSuccess(callbackContext, name, value);
    }

    // 回调成功: 回调逻辑型数据
    public static void callbackSuccessWithBoolean(CallbackContext callbackContext, String name, boolean value) {
        doCallbackSuccess(callbackContext, name, value);
    }

    // 回调成功: 回调JSON对象数据
    public static void callbackSuccessWithJson(CallbackContext callbackContext, String name, JSONObject value) {
        doCallbackSuccess(callbackContext, name, value);
    }

    // 回调成功: 回调JSON数组数据
    public static void callbackSuccessWithJsonArray(CallbackContext callbackContext, String name, JSONArray value) {
        doCallbackSuccess(callbackContext, name, value);
    }

    /**
     * Shared by every callbackSuccessWith variant: the value is boxed to Object and stored under
     * name, so callbackSuccessWithInt(ctx, "count", 3) sends {"count":3}.
     */
    private static void doCallbackSuccess(CallbackContext callbackContext, String name, Object value) {
        // for log
        Log.i("XNativePlugin", String.format("callback.success(name='%s', value='%s')", name,
                value));

        // make data
        JSONObject json = new JSONObject();
        if (name != null) {
            try {
                // A failing put is swallowed, so the reply is still sent as a success, only
                // without that key.
                json.put(name, value);
            } catch (Exception e) {
                // ignored
            }
        }
        callbackContext.success(json);
    }

    // 回调出错
    public static void callbackError(CallbackContext callbackContext, int code, Throwable exception) {
        // for log
        Log.i("XNativePlugin", String.format("callback.error(code=%s, exception='%s')", code,
                exception));

        // make data
        callbackContext.error(doMakeErrorJson(code, exception));
    }

    // 出错时的回调数据
    private static JSONObject doMakeErrorJson(int code, Throwable exception) {
        JSONObject json = new JSONObject();
        try {
            // Zero means no code and a null exception means no message, so callbackError(ctx, 0,
            // null) sends an empty {}.
            if (code != 0) {
                json.put("code", code);
            }
            if (exception != null) {
                // Only the exception's toString text crosses the bridge, not its stack trace.
                json.put("exception", exception.toString());
            }
        } catch (Exception e) {
            // ignored
        }
        return json;
    }

    // ~~ call cordova win -- js

    // 从 native 调用 cordova win
    // name 为 null 时 payload 为空对象
    public static void callWinWithBoolean(CallbackContext winCallbackContext, String eventType, String name, boolean value) {
        doCallWin(winCallbackContext, eventType, name, value);
    }

    public static void callWinWithInt(CallbackContext winCallbackContext, String eventType, String name, int value) {
        doCallWin(winCallbackContext, eventType, name, value);
    }

    public static void callWinWithJson(CallbackContext winCallbackContext, String eventType, String name, JSONObject value) {
        doCallWin(winCallbackContext, eventType, name, value);
    }

    public static void callWinWithJsonArray(CallbackContext winCallbackContext, String eventType, String name, JSONArray value) {
        doCallWin(winCallbackContext, eventType, name, value);
    }

    /**
     * Builds {"eventType":eventType,"payload":{name:value}}; e.g. eventType OnlineStatusEvent,
     * name statusCode and value 1 give
     * {"eventType":"OnlineStatusEvent","payload":{"statusCode":1}}.
     */
    private static void doCallWin(CallbackContext winCallbackContext, String eventType, String name, Object value) {
        // for log
        Log.i("ImPlugin", String.format("win(eventType='%s', name='%s', value='%s')", eventType, name,
                value));

        // make data
        JSONObject json = new JSONObject();
        try {
            json.put("eventType", eventType);
            JSONObject payload = new JSONObject();
            if (name != null) {
                payload.put(name, value);
            }
            json.put("payload", payload);
        }  catch (Exception e) {
            // ignored
        }

        // call win
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
        // Keeping the callback lets the same window callback context deliver later events; without
        // it Cordova would drop the JS callback after this first result.
        pluginResult.setKeepCallback(true);
        winCallbackContext.sendPluginResult(pluginResult);
    }
}
