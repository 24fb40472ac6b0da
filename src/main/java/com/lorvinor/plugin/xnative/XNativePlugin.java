/*
 * Bridges a Cordova web page to native Android features: saving a base64 image into the public
 * Pictures folder, posting and cancelling notifications through AndroidSpec, moving the task to
 * the background, and checking for or installing an app package. JavaScript calls arrive in
 * execute, which dispatches by action name to one exec_ method; each of these replies through the
 * given callback and returns true, and any exception escaping them becomes an error callback with
 * code 0. A bindWin call stores its callback in mWinCallbackContext, the only state shared between
 * calls, and from then on each of the six lifecycle hooks reports a state JSON through it under
 * the name android.MainActivity.state.
 */
package com.lorvinor.plugin.xnative;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorvinor.plugin.std.CordovaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova的工具插件
 */
public class XNativePlugin extends CordovaPlugin {
    /**
     * Set only by the bindWin action, with a later bindWin replacing the earlier callback; while
     * it is null, lifecycle events are dropped instead of reported.
     */
    private CallbackContext     mWinCallbackContext               = null;                                           // JS层回调对象

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Builds the base payload shared by all lifecycle reports, e.g. {"state":"onStop"}; onResume
     * and onPause add a multitasking field to it.
     */
    private JSONObject doMakeMainActivityStateValue(String state) throws JSONException {
        JSONObject jsonValue = new JSONObject();
        jsonValue.put("state", state);
        return jsonValue;
    }

    /**
     * Reports {"state":"onResume","multitasking":...}; failures while building or sending are only
     * printed, so this lifecycle callback never throws.
     */
    @Override
    public void onResume(boolean multitasking) {
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onResume");
                jsonValue.put("multitasking", multitasking);
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same payload shape as onResume, with the state set to onPause.
     */
    @Override
    public void onPause(boolean multitasking) {
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onPause");
                jsonValue.put("multitasking", multitasking);
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onStart, onStop, onNewIntent and onDestroy report only the state field, without
     * multitasking.
     */
    @Override
    public void onStart() {
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onStart");
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onStop");
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The intent itself is not forwarded; the page only learns that a new intent arrived.
     */
    @Override
    public void onNewIntent(Intent intent){
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onNewIntent");
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if(mWinCallbackContext != null){
            try {
                JSONObject jsonValue = doMakeMainActivityStateValue("onDestroy");
                CordovaUtil.callWinWithJson(mWinCallbackContext, "android.MainActivity.state", "value", jsonValue);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only for an unknown action name, which Cordova turns into an invalid-action
     * error for the caller; bindWin returns true without sending any result, leaving its callback
     * unused until a lifecycle report.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean r = false;
        Log.d("XNativePlugin", String.format("execute(action='%s', ...)", action));

        try {
            if(action.equals("bindWin")) {
                mWinCallbackContext = callbackContext;
                r = true;
            } else if(action.equals("saveImageToGallery")) {
                r = exec_saveImageToGallery(args, callbackContext);
            } else if(action.equals("android_notification")) {
                r = exec_android_notification(args, callbackContext);
            } else if(action.equals("android_cancelNotification")) {
                r = exec_android_cancelNotification(args, callbackContext);
            } else if(action.equals("android_cancelAllNotifications")) {
                r = exec_android_cancelAllNotifications(args, callbackContext);
            } else if(action.equals("android_moveAppToBack")) {
                r = exec_android_moveAppToBack(args, callbackContext);
            } else if(action.equals("android_isInstalledApp")) {
                r = exec_android_isInstalledApp(args, callbackContext);
            } else if(action.equals("android_installApp")) {
                r = exec_android_installApp(args, callbackContext);
            }
        } catch (Exception e) {
            // the error has been reported through the callback, so the action counts as handled
            r = true;
            CordovaUtil.callbackError(callbackContext, 0, e);
        }

        return r;
    }

    /**
     * saves an image to the public Pictures folder and notifies the media scanner
     * first param is required : image data in png or jpg, as base64 encoded string
     * second parameter is also required : desired file format : either "image/jpeg", "image/png" or only "jpeg" or "png"
     * @param args
     * @throws JSONException
     */
    private boolean exec_saveImageToGallery(CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        // Both arguments are read before the try, so a failure here escapes to execute, which
        // reports it with the same error code 0.
        String data_b64     = CordovaUtil.cordovaArgsGetString(args, 0);
        String format       = CordovaUtil.cordovaArgsGetString(args, 1);

        try {
            // Convert base64 input to array buffer
            byte[] data = Base64.decode(data_b64, Base64.DEFAULT);

            // Extract file extension from parameter
            String fileExt = doImageFormatToFileExt(format);
            // Joins day, zero-based month, year, hour, minute and second with no separators or
            // padding.
            Calendar c = Calendar.getInstance();
            String date = ""+ c.get(Calendar.DATE) + c.get(Calendar.MONTH) + c.get(Calendar.YEAR) + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);

            // Where to write image
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // if folder doesn't exist, create it
            if (!folder.exists()) {
                // The mkdirs result is not checked; if the folder still does not exist, opening
                // the output stream fails and is reported as an error.
                folder.mkdirs();
            }
            // Generate image file name from current date & file extension
            File imageFile = new File(folder, "img_"+date+fileExt);
            // in case the image file name already exists (generated on same second)
            // add an incremented counter and check for overwrite

            long i = 0;
            // Tries img_<date><ext>, then img_<date>_0<ext>, img_<date>_1<ext> and so on until a
            // name is free.
            while (imageFile.exists()) {
                imageFile = new File(folder, "img_"+date+"_"+i+fileExt);
                ++i;
            }
            // the image file must be created directly inside the Pictures folder
            File imageParent = imageFile.getCanonicalFile().getParentFile();
            // A format starting with a dot is used verbatim as the extension and can carry path
            // segments such as ../; comparing canonical parents rejects any name that resolves
            // outside the Pictures folder.
            if (imageParent == null || !imageParent.equals(folder.getCanonicalFile())) {
                throw new IllegalArgumentException("invalid image format: " + format);
            }
            // Your app probably needs the WRITE_EXTERNAL_STORAGE permission
            try (FileOutputStream outs = new FileOutputStream(imageFile)) {
                // The whole decoded buffer is written in one call; try-with-resources closes the
                // stream even when the write fails.
                outs.write(data);
            }

            // Notify Android's Media Scanner
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(imageFile));
            cordova.getActivity().sendBroadcast(mediaScanIntent);

            CordovaUtil.callbackSuccessWithNone(callbackContext);
        } catch (Exception e) {
            Log.e("Canvas2ImagePlugin", "An exception occured while saving image: " + e.toString());
            CordovaUtil.callbackError(callbackContext, 0, e);
        }
        // Always true, because success or failure has already been delivered through the callback.
        return true;
    }

    /**
     * Maps a MIME type or short format name to a file extension: null gives .jpg, an empty string
     * gives no extension, and a value already starting with a dot is kept as typed, only
     * lower-cased.
     */
    private String doImageFormatToFileExt(String format) {
        String r = null;

        if(format == null) {
            r = ".jpg";
        } else if(format.length() == 0) {
            r = "";
        } else {
            r = format.toLowerCase();

            if(!r.startsWith(".")) {    // 有.开头的,我们认为是直接的文件扩展
                // Only the text after the last slash counts, so "image/PNG" becomes "png" after
                // lower-casing.
                int slashPos = r.lastIndexOf('/');
                if(slashPos != -1)
                    r = r.substring(slashPos + 1);

                // Substring matching means "image/jpeg" and "pjpeg" both give .jpg; any other name
                // is kept with a dot prepended, e.g. "webp" gives .webp.
                if(r.contains("jpg") || r.contains("jpeg")) {
                    r = ".jpg";
                } else if(r.contains("png")) {
                    r = ".png";
                } else {
                    r = "." + r;
                }
            }
        }

        return r;
    }

    /**
     * notification
     * @param args : JSON
     * @throws Exception
     */
    private boolean exec_android_notification(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        // The first argument is passed on whole as a JSON object; its fields are read by
        // AndroidSpec.notification.
        final JSONObject notification = CordovaUtil.cordovaArgsGetJson(args, 0);

        boolean result = AndroidSpec.notification(cordova.getActivity(), notification);
        if(!result){
            // A false result becomes error code -1 with no exception attached; both cancel actions
            // below follow the same pattern.
            CordovaUtil.callbackError(callbackContext, -1, null);
        } else{
            CordovaUtil.callbackSuccessWithNone(callbackContext);
        }
        return true;
    }

    /**
     * cancel a notification
     * @param args : tag, id
     * @throws Exception
     */
    private boolean exec_android_cancelNotification(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        final String tag = CordovaUtil.cordovaArgsGetString(args, 0);
        // The tag and id pair is passed unchanged to AndroidSpec.cancelNotification.
        int id = CordovaUtil.cordovaArgsGetInt(args, 1);
        boolean result = AndroidSpec.cancelNotification(cordova.getActivity(), tag, id);
        if(!result){
            CordovaUtil.callbackError(callbackContext, -1, null);
        } else{
            CordovaUtil.callbackSuccessWithNone(callbackContext);
        }
        return true;
    }

    /**
     * cancel all notifications
     * @param args : unused
     * @throws Exception
     */
    private boolean exec_android_cancelAllNotifications(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        boolean result = AndroidSpec.cancelAllNotifications(cordova.getActivity());
        if(!result){
            CordovaUtil.callbackError(callbackContext, -1, null);
        } else{
            CordovaUtil.callbackSuccessWithNone(callbackContext);
        }
        return true;
    }

    private boolean exec_android_moveAppToBack(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        // With false, Activity.moveTaskToBack only acts when this activity is the root of its
        // task; with true it moves the task from any activity.
        boolean  nonRoot = CordovaUtil.cordovaArgsGetBoolean(args, 0);
        if(cordova != null){
            Activity activity = cordova.getActivity();
            // moveTaskToBack returns false when the task was not moved, which is reported as error
            // -1 just like a missing activity.
            if(activity != null && activity.moveTaskToBack(nonRoot)){
                CordovaUtil.callbackSuccessWithNone(callbackContext);
                return true;
            }
        }
        CordovaUtil.callbackError(callbackContext, -1, null);
        return true;
    }

    private boolean exec_android_isInstalledApp(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        String appPackageName = CordovaUtil.cordovaArgsGetString(args, 0);
        // versionCode is handed to AndroidSpec.isInstalledApp together with the package name.
        int versionCode = CordovaUtil.cordovaArgsGetInt(args, 1);
        // TextUtils.isEmpty treats both null and an empty string as missing, giving error -1
        // without consulting AndroidSpec.
        if(TextUtils.isEmpty(appPackageName)){
            CordovaUtil.callbackError(callbackContext, -1, null);
        }else {
            boolean isInstall = AndroidSpec.isInstalledApp(cordova.getActivity(), appPackageName, versionCode);
            // The answer arrives as a success under the key "result", so false still means the
            // call itself succeeded.
            CordovaUtil.callbackSuccessWithBoolean(callbackContext, "result", isInstall);
        }
        return true;
    }

    private boolean exec_android_installApp(CordovaArgs args, CallbackContext callbackContext) throws Exception {
        String appPath = CordovaUtil.cordovaArgsGetString(args, 0);
        // A null or empty path is rejected before AndroidSpec.installApp is called; otherwise its
        // boolean result decides success or error -1.
        if(TextUtils.isEmpty(appPath)){
            CordovaUtil.callbackError(callbackContext, -1, null);
        }else {
            boolean result = AndroidSpec.installApp(cordova.getActivity(), appPath);
            if(!result){
                CordovaUtil.callbackError(callbackContext, -1, null);
            }else{
                CordovaUtil.callbackSuccessWithNone(callbackContext);
            }
        }
        return true;
    }
}
