/*
 * Runs each XNativePlugin action through WebLayer.exec against a fresh MainActivity and checks its
 * effects through Robolectric shadows. Those effects are the broadcasts and started activities
 * recorded for the application, and the notifications held by the shadow NotificationManager.
 * Actions answer either with a plain OK status or with a JSON object carrying "result" or an error
 * "code", which the tests read through Call.json().
 */
package com.lorvinor.srys.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lorvinor.srys.doctor.pub.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XNativePluginTest {
    private WebLayer web;
    private Application app;
    private ShadowNotificationManager notifications;

    /**
     * JUnit runs this before every test, so each test gets a new activity, plugins, event list and
     * a fresh notification shadow.
     */
    @Before
    public void start() {
        web = new WebLayer();
        app = RuntimeEnvironment.getApplication();
        // The shadow keeps every posted notification, retrievable by tag and id, so tests can
        // inspect what the plugin built.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private WebLayer.Call exec(String action, String args) throws Exception {
        return web.exec("XNativePlugin", action, args);
    }

    @Test
    public void lifecycleReachesTheBoundWindow() throws Exception {
        // The window is bound after setup() has already run create, start and resume, so the first
        // recorded state is onPause.
        exec("bindWin", "[]");
        // The chained calls fix the order of the expected list below. Nothing else is exec'd, so
        // every event should be a state event.
        web.controller.pause().stop().start().resume().newIntent(new Intent()).destroy();
        List<String> states = new ArrayList<>();
        for (JSONObject e : web.events) {
            assertEquals("android.MainActivity.state", e.getString("eventType"));
            states.add(e.getJSONObject("payload").getJSONObject("value").getString("state"));
        }
        assertEquals(List.of("onPause", "onStop", "onStart", "onResume", "onNewIntent", "onDestroy"), states);
        // Only the first event is checked for the multitasking flag.
        assertTrue(web.events.get(0).getJSONObject("payload").getJSONObject("value").getBoolean("multitasking"));
    }

    @Test
    public void saveImageToGalleryWritesPicturesAndScans() throws Exception {
        // The relative path resolves against the working directory, so this test has to run from
        // the module folder that holds src.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
        // The arguments are a JSON array of the Base64 image data and its MIME type.
        WebLayer.Call call = exec("saveImageToGallery", "[\"" + Base64.getEncoder().encodeToString(png) + "\", \"image/png\"]");
        assertTrue(call.ok());
        // The save is expected to be the first broadcast, and its data URI gives the written
        // file's path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        File saved = new File(scan.getData().getPath());
        // The file must land directly in the public Pictures folder, with the extension matching
        // the MIME type and the same bytes as the input.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void notificationIsPostedWithItsSettings() throws Exception {
        // Notification settings travel as one JSON object. smallIcon is a "type/name" resource
        // reference, and contentIntent names the activity class to open.
        WebLayer.Call call = exec("android_notification", "[{\"tag\": \"visit\", \"id\": 7, \"contentTitle\": \"Visit\","
                + " \"contentText\": \"Dr. Lin at 10:00\", \"ticker\": \"Visit\", \"smallIcon\": \"drawable/icon\","
                + " \"vibrate\": [0, 100, 200], \"lights\": {\"argb\": -16711936, \"onMs\": 300, \"offMs\": 700},"
                + " \"contentIntent\": {\"className\": \"com.lorvinor.srys.doctor.pub.MainActivity\"}}]");
        assertTrue(call.ok());
        Notification n = notifications.getNotification("visit", 7);
        assertEquals("Visit", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dr. Lin at 10:00", n.extras.getString(Notification.EXTRA_TEXT));
        // "drawable/icon" has to resolve to the app's own R.drawable.icon resource id.
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertArrayEquals(new long[]{0, 100, 200}, n.vibrate);
        assertEquals(-16711936, n.ledARGB);
        assertNotNull(n.contentIntent);
    }

    @Test
    public void cancelNotificationRemovesThatOne() throws Exception {
        // The first notification has the tag "a"; the second has no tag, so it is looked up with a
        // null tag below.
        exec("android_notification", "[{\"tag\": \"a\", \"id\": 1, \"smallIcon\": \"drawable/icon\"}]");
        exec("android_notification", "[{\"id\": 2, \"smallIcon\": \"drawable/icon\"}]");
        // Arguments are the tag and the id, and only the pair that matches both is removed.
        assertTrue(exec("android_cancelNotification", "[\"a\", 1]").ok());
        assertNull(notifications.getNotification("a", 1));
        assertNotNull(notifications.getNotification(null, 2));
    }

    @Test
    public void cancelAllNotificationsSucceeds() throws Exception {
        exec("android_notification", "[{\"id\": 3, \"smallIcon\": \"drawable/icon\"}]");
        assertTrue(exec("android_cancelAllNotifications", "[]").ok());
        // The shadow must hold no notifications at all afterwards.
        assertEquals(0, notifications.size());
    }

    @Test
    public void moveAppToBack() throws Exception {
        // Only the OK status is checked here; nothing about the activity's state is asserted.
        assertTrue(exec("android_moveAppToBack", "[true]").ok());
    }

    @Test
    public void isInstalledAppChecksPackageAndVersion() throws Exception {
        // For the app's own package the test expects true with 1 and false with 2, so the number
        // is weighed against the installed version. An absent package gives false, and an empty
        // package name gives error code -1 instead of a result.
        assertTrue(exec("android_isInstalledApp", "[\"com.lorvinor.srys.doctor.pub\", 1]").json().getBoolean("result"));
        assertFalse(exec("android_isInstalledApp", "[\"com.lorvinor.srys.doctor.pub\", 2]").json().getBoolean("result"));
        assertFalse(exec("android_isInstalledApp", "[\"com.example.none\", -1]").json().getBoolean("result"));
        assertEquals(-1, exec("android_isInstalledApp", "[\"\", 0]").json().getInt("code"));
    }

    @Test
    public void installAppStartsTheInstaller() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertTrue(exec("android_installApp", "[\"file://" + apk.getPath() + "\"]").ok());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        assertTrue(exec("android_installApp", "[\"assets://www/index.html\"]").ok());
        File copied = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
        assertTrue(copied.getName().endsWith(".apk") && copied.length() > 0);
        // staged in the app's private folder, where no other app can replace it
        assertEquals(new File(app.getCacheDir(), "apk"), copied.getParentFile());

        // An empty URI and a missing file both answer with error code -1 rather than starting
        // anything.
        assertEquals(-1, exec("android_installApp", "[\"\"]").json().getInt("code"));
        assertEquals(-1, exec("android_installApp", "[\"file:///no/such.apk\"]").json().getInt("code"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // This status comes from WebLayer.exec's fallback, which runs when execute returns false
        // for the unknown action.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("android_nothing", "[]").result().getStatus());
    }
}
