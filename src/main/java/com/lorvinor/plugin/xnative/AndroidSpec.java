package com.lorvinor.plugin.xnative;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidSpec {

	/**
	 * Posts under (tag, id) when tag is non-empty, otherwise under id alone. A missing id reads as
	 * 0, so two untagged calls without ids replace each other. Errors raised while building, such
	 * as bad Base64, propagate as exceptions rather than a false return.
	 */
	public static boolean notification(Context context, JSONObject json)
			throws Exception {
		Notification notification = doCreateNotification(context, json);
		if (notification == null) {
			return false;
		}
		String tag = json.optString("tag");
		int id = json.optInt("id");
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!TextUtils.isEmpty(tag)) {
			nm.notify(tag, id, notification);
		} else {
			nm.notify(id, notification);
		}
		return true;
	}

	@SuppressLint("InlinedApi")
	private static Notification doCreateNotification(Context context,
			JSONObject json) throws Exception {
		Notification.Builder builder = new Notification.Builder(context);

		JSONObject contentIntentJson = json.optJSONObject("contentIntent");
		if (contentIntentJson != null) {
			PendingIntent pendingIntent = doCreatePendingIntentByJson(context,
					contentIntentJson);
			builder.setContentIntent(pendingIntent);
		}

		// isNull is also true for a missing key, so the builder default is kept unless the key is
		// present; optBoolean alone could not tell absent from explicit false.
		if (!json.isNull("autoCancel")) {
			boolean autoCancel = json.optBoolean("autoCancel");
			builder.setAutoCancel(autoCancel);
		}

		String contentInfo = json.optString("contentInfo");
		if (!TextUtils.isEmpty(contentInfo)) {
			builder.setContentInfo(contentInfo);
		}

		String contentText = json.optString("contentText");
		if (!TextUtils.isEmpty(contentText)) {
			builder.setContentText(contentText);
		}

		String contentTitle = json.optString("contentTitle");
		if (!TextUtils.isEmpty(contentTitle)) {
			builder.setContentTitle(contentTitle);
		}

		// Only the exact string "ALL" selects DEFAULT_ALL; otherwise words are matched as
		// substrings, so "LIGHTS|VIBRATE" gives DEFAULT_LIGHTS | DEFAULT_VIBRATE. A non-empty
		// string containing none of the words sets defaults to 0.
		String defaultsString = json.optString("defaults");
		if (!TextUtils.isEmpty(defaultsString)) {
			int defaults = 0;
			if (defaultsString.equals("ALL")) {
				defaults = Notification.DEFAULT_ALL;
			} else {
				if (defaultsString.contains("LIGHTS")) {
					defaults |= Notification.DEFAULT_LIGHTS;
				}
				if (defaultsString.contains("SOUND")) {
					defaults |= Notification.DEFAULT_SOUND;
				}
				if (defaultsString.contains("VIBRATE")) {
					defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
			builder.setDefaults(defaults);
		}

		// The value is Base64 text of an encoded image; if the bytes are not a decodable image,
		// decodeByteArray yields null and no large icon is shown.
		if (!json.isNull("largeIconData")) {
			byte[] largeIconData = Base64.decode(
					json.getString("largeIconData"), Base64.DEFAULT);
			Bitmap largeIcon = BitmapFactory.decodeByteArray(largeIconData, 0,
					largeIconData.length);
			builder.setLargeIcon(largeIcon);
		}

		// Each field falls back to 0, so an object holding only argb gives onMs and offMs of 0.
		JSONObject lightsJson = json.optJSONObject("lights");
		if (lightsJson != null) {
			int argb = lightsJson.optInt("argb");
			int onMs = lightsJson.optInt("onMs");
			int offMs = lightsJson.optInt("offMs");
			builder.setLights(argb, onMs, offMs);
		}

		if (!json.isNull("number")) {
			int number = json.optInt("number");
			builder.setNumber(number);
		}

		if (!json.isNull("ongoing")) {
			boolean ongoing = json.optBoolean("ongoing");
			builder.setOngoing(ongoing);
		}

		if (!json.isNull("onlyAlertOnce")) {
			boolean onlyAlertOnce = json.optBoolean("onlyAlertOnce");
			builder.setOnlyAlertOnce(onlyAlertOnce);
		}

		// The name is resolved in this app's own package; an unknown name makes getIdentifier
		// return 0.
		if (!json.isNull("smallIcon")) {
			String smallIconResName = json.getString("smallIcon");
			int smallIconResId = doGetResIdByName(context, smallIconResName);
			builder.setSmallIcon(smallIconResId);
		}

		String soundUri = json.optString("sound");
		if (!TextUtils.isEmpty(soundUri)) {
			builder.setSound(Uri.parse(soundUri));
		}

		String ticker = json.optString("ticker");
		if (!TextUtils.isEmpty(ticker)) {
			builder.setTicker(ticker);
		}

		JSONArray vibrateJson = json.optJSONArray("vibrate");
		if (vibrateJson != null) {
			// Non-numeric entries become 0 through optLong, keeping the pattern's length equal to
			// the array's.
			long[] vibrate = new long[vibrateJson.length()];
			for (int i = 0; i < vibrate.length; i++) {
				vibrate[i] = vibrateJson.optLong(i);
			}
			builder.setVibrate(vibrate);
		}

		if (!json.isNull("when")) {
			long when = json.optLong("when");
			builder.setWhen(when);
		}

		return builder.build();
	}

	/**
	 * The type is passed as null, so resName must carry it, e.g. "drawable/ic_notify" becomes
	 * "<own package>:drawable/ic_notify".
	 */
	private static int doGetResIdByName(Context context, String resName) {
		return context.getResources().getIdentifier(
				context.getPackageName() + ":" + resName, null, null);
	}

	@SuppressLint("InlinedApi")
	private static PendingIntent doCreatePendingIntentByJson(Context context,
			JSONObject json) throws Exception {
		Intent intent = doCreateIntentByJson(context, json);
		String pendingKind = json.optString("pendingKind");
		int pendingRequestCode = json.optInt("pendingRequestCode");
		String pendingFlagsString = json.optString("pendingFlags");
		// FLAG_IMMUTABLE is always set and the named flags are added by substring match, e.g.
		// "UPDATE_CURRENT" gives FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT.
		int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
		if (pendingFlagsString.contains("CANCEL_CURRENT")) {
			pendingFlags |= PendingIntent.FLAG_CANCEL_CURRENT;
		}
		if (pendingFlagsString.contains("NO_CREATE")) {
			pendingFlags |= PendingIntent.FLAG_NO_CREATE;
		}
		if (pendingFlagsString.contains("ONE_SHOT")) {
			pendingFlags |= PendingIntent.FLAG_ONE_SHOT;
		}
		if (pendingFlagsString.contains("UPDATE_CURRENT")) {
			pendingFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
		}

		// An empty or "activity" kind selects getActivity; any other unknown kind falls through to
		// null, which the caller passes on to setContentIntent.
		if (pendingKind.equals("activity") || TextUtils.isEmpty(pendingKind)) {
			return PendingIntent.getActivity(context, pendingRequestCode,
					intent, pendingFlags);
		}
		if (pendingKind.equals("service")) {
			return PendingIntent.getService(context, pendingRequestCode,
					intent, pendingFlags);
		}
		if (pendingKind.equals("broadcast")) {
			return PendingIntent.getBroadcast(context, pendingRequestCode,
					intent, pendingFlags);
		}
		return null;
	}

	@SuppressLint({ "InlinedApi", "SimpleDateFormat" })
	@SuppressWarnings("deprecation")
	private static Intent doCreateIntentByJson(Context context, JSONObject json)
			throws Exception {
		Intent intent = new Intent();
		String packageName = json.optString("packageName");
		String className = json.optString("className");
		// className takes precedence and makes the intent explicit, defaulting the package to this
		// app; ".MainActivity" with no package unflattens to "<own package>/.MainActivity", whose
		// leading dot expands relative to that package. A package alone only restricts resolution
		// to it.
		if (!TextUtils.isEmpty(className)) {
			if (TextUtils.isEmpty(packageName)) {
				packageName = context.getPackageName();
			}
			intent.setComponent(ComponentName
					.unflattenFromString(packageName + "/" + className));
		} else if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		}

		String action = json.optString("action");
		if (!TextUtils.isEmpty(action)) {
			intent.setAction(action);
		}

		JSONArray categoriesJsonArray = json.optJSONArray("categories");
		if (categoriesJsonArray != null) {
			String category;
			for (int i = 0; i < categoriesJsonArray.length(); i++) {
				category = categoriesJsonArray.optString(i);
				intent.addCategory(category);
			}
		}

		String dataUri = json.optString("data");
		if (!TextUtils.isEmpty(dataUri)) {
			intent.setData(Uri.parse(dataUri));
		}

		// setType clears any data set just above, so when both keys are given only the type
		// remains on the intent.
		String type = json.optString("type");
		if (!TextUtils.isEmpty(type)) {
			intent.setType(type);
		}

		// Flags are matched as substrings of one string, e.g.
		// "ACTIVITY_NEW_TASK|ACTIVITY_CLEAR_TOP" adds both.
		String flagsString = json.optString("flags");
		if (!TextUtils.isEmpty(flagsString)) {
			if (flagsString.contains("ACTIVITY_CLEAR_TASK")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			if (flagsString.contains("ACTIVITY_CLEAR_TOP")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			if (flagsString.contains("ACTIVITY_EXCLUDE_FROM_RECENTS")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			}
			if (flagsString.contains("ACTIVITY_FORWARD_RESULT")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}
			if (flagsString.contains("ACTIVITY_LAUNCHED_FROM_HISTORY")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}
			if (flagsString.contains("ACTIVITY_MULTIPLE_TASK")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}
			if (flagsString.contains("ACTIVITY_NEW_TASK")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (flagsString.contains("ACTIVITY_NO_ANIMATION")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			if (flagsString.contains("ACTIVITY_NO_HISTORY")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			if (flagsString.contains("ACTIVITY_NO_USER_ACTION")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			}
			if (flagsString.contains("ACTIVITY_NEW_TASK")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (flagsString.contains("ACTIVITY_PREVIOUS_IS_TOP")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			}
			if (flagsString.contains("ACTIVITY_REORDER_TO_FRONT")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			if (flagsString.contains("ACTIVITY_RESET_TASK_IF_NEEDED")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			if (flagsString.contains("ACTIVITY_SINGLE_TOP")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			if (flagsString.contains("ACTIVITY_TASK_ON_HOME")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			}
		}

		JSONObject extrasJson = json.optJSONObject("extras");
		if (extrasJson != null) {
			JSONArray names = extrasJson.names();
			String name;
			Object valueObj;
			// names() is null for an empty object
			for (int i = 0; names != null && i < names.length(); i++) {
				name = names.optString(i);
				// Keys with JSON null are skipped, so they produce no extra at all.
				if (!extrasJson.isNull(name)) {
					valueObj = extrasJson.opt(name);
					// The extra's type follows the parsed JSON value: 1.5 becomes a double, 5 an
					// int, 5000000000 a long; booleans and nested objects go through optString and
					// arrive as strings, e.g. true becomes "true".
					if (valueObj instanceof Double) {
						intent.putExtra(name, extrasJson.optDouble(name));
					} else if (valueObj instanceof Long) {
						intent.putExtra(name, extrasJson.optLong(name));
					} else if (valueObj instanceof Integer) {
						intent.putExtra(name, extrasJson.optInt(name));
					} else {
						intent.putExtra(name, extrasJson.optString(name));
					}
				}
			}
		}

		return intent;
	}

	/**
	 * Must receive the same tag and id used when posting; an empty tag targets the untagged
	 * notification. Returns true without checking whether anything was shown.
	 */
	public static boolean cancelNotification(Context context, String tag, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!TextUtils.isEmpty(tag)) {
			nm.cancel(tag, id);
		} else {
			nm.cancel(id);
		}
		return true;
	}

	public static boolean cancelAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		return true;
	}

	/**
	 * @param versionCode
	 *            ≥0时才判断这个参数，低于这个参数则认为不存在
	 */
	public static boolean isInstalledApp(Context context, String packageName,
			int versionCode) {
		// getPackageInfo throws for an absent package; the catch leaves isInstall false. With
		// versionCode 10, an installed version 9 gives false, and -1 accepts any installed
		// version.
		boolean isInstall = false;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				if (versionCode < 0 || packageInfo.versionCode >= versionCode) {
					isInstall = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInstall;
	}

	/**
	 * @param path
	 *            以assets://开头时先从assets复制到应用私有缓存目录再安装，以file://开头时直接安装该文件
	 */
	public static boolean installApp(Context context, String path) {
		boolean result = false;
		String apkPath = null;
		// Any other prefix leaves apkPath null, so the method returns false without touching the
		// filesystem.
		if (path.startsWith("assets://")) {
			String assetsPath = path.substring("assets://".length());
			apkPath = doCopyAppToCache(context, assetsPath);
		} else if (path.startsWith("file://")) {
			apkPath = path.substring("file://".length());
		}
		if (!TextUtils.isEmpty(apkPath)) {
			File apkFile = new File(apkPath);
			if (apkFile.exists()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK is needed because the context may not be an Activity. A true result
					// means the installer screen was launched, not that installation finished.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse("file://" + apkPath),
							"application/vnd.android.package-archive");
					context.startActivity(intent);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the path only after the asset was read through to end of stream; any exception
	 * deletes the partial file and the method returns null.
	 */
	private static String doCopyAppToCache(Context context, String assetsPath) {
		boolean succeed = false;
		String path = doGetTempPathByAssetApp(context, assetsPath);
		if (path == null) {
			return null;
		}
		InputStream apkStream = null;
		FileOutputStream fos = null;
		File tempFile = new File(path);
		try {
			apkStream = context.getAssets().open(assetsPath);
			fos = new FileOutputStream(path);
			// Copies in 5 KB chunks, writing only the len bytes each read actually filled.
			byte[] buf = new byte[5 * 1024];
			int len;
			while (true) {
				len = apkStream.read(buf);
				if (len == -1) {
					succeed = true;
					break;
				}
				fos.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (tempFile.exists()) {
				tempFile.delete();
			}
		} finally {
			// 关闭输入输出流
			try {
				if (fos != null) {
					fos.close();
				}
				if (apkStream != null) {
					apkStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (succeed) {
			// the installer reads it; no other app can replace it in the private folder
			tempFile.setReadable(true, false);
		} else {
			path = null;
		}
		return path;
	}

	private static String doGetTempPathByAssetApp(Context context,
			String assetsPath) {
		File tempDir = context.getCacheDir();
		// A missing cache directory yields null, which makes both the copy and installApp fail.
		if (!tempDir.exists()) {
			return null;
		}
		// Each call gets a fresh name from the current millisecond time, so earlier copies are not
		// overwritten.
		String apkName = Calendar.getInstance().getTimeInMillis() + ".apk";
		String path = tempDir.getAbsolutePath()
				+ "/apk/"
				+ apkName;
		File apkPath = new File(path);
		// The result of mkdirs is not checked; if the folder still cannot be created, opening the
		// output stream throws and the copy's cleanup path runs.
		if (!apkPath.getParentFile().exists()) {
			apkPath.getParentFile().mkdirs();
		}
		return path;
	}
}
