/*
 * Initializes the IM environment from the host Application: ImBasic environment setup,
 * notification entry and icon, the ImDb instance, then the NIM SDK with options built by
 * doMakeSDKOptions. Only in the main process does it also register the custom attachment parser
 * and switch off the SDK's own notification display.
 */
package com.lorvinor.plugin.im;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.msg.MsgService;

// 宿主程序调用 ImDx 的逻辑类
public class ImHostCallDx {
    public static void initWithApp(Application app, Class<? extends Activity> notificationEntrance, int notificationSmallIconId) {
        Context context = app.getApplicationContext();
        ImBasic.initEnv(context);

        // Kept in static ImBasic fields so later code can read the notification entry activity and
        // small icon.
        ImBasic.notificationEntrance = notificationEntrance;
        ImBasic.notificationSmallIconId = notificationSmallIconId;

        ImDb.createInstance(context);
        SDKOptions options = doMakeSDKOptions(context, notificationEntrance, notificationSmallIconId);
        // Runs in every process that calls initWithApp, before the inMainProcess check, so the
        // parser registration below happens after the SDK is initialized.
        NIMClient.init(context, null, options);

        // 进入主进程时
        if (ImBasic.inMainProcess(context)) {
            // 注册自定义消息类型的解析器
            NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachmentParser());
            // 禁止网易自动显示通知栏消息
            NIMClient.toggleNotification(false);
        }
    }

    /**
     * Collects the SDK settings from ImBasic constants plus the two local hook classes; the
     * notificationEntrance and notificationSmallIconId arguments are not read here.
     */
    private static SDKOptions doMakeSDKOptions(Context context, Class<? extends Activity> notificationEntrance, int notificationSmallIconId) {
        SDKOptions options = new SDKOptions();

        // 配置 appKey
        options.appKey = ImBasic.APP_KEY;

        // 配置通知栏开关
        options.statusBarNotificationConfig = ImBasic.makeStatusBarNotificationConfig(true);

        // 配置消息体通知
        options.messageNotifierCustomization = new MessageNotifierCustomizationImpl();

        // 配置用户信息的提供者
        options.userInfoProvider = new UserInfoProviderImpl();

        // 配置 SDK 的存储根目录
        options.sdkStorageRootPath = ImBasic.getSdkStorageRootDir(context).getAbsolutePath();

        // 配置大对象自动下载
        options.preloadAttach = ImBasic.PRELOAD_ATTACH;  // 自动拉取附件
        options.thumbnailSize = ImBasic.THUMBNAIL_SIZE;     // 设置缩略图大小

        return options;
    }
}
