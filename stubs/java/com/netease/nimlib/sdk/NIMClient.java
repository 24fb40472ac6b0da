// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.Core;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /** Keeps the options; loginInfo (an automatic login) is not offered by the stand-in. */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        Core.init(context, options);
    }

    public static synchronized <T> T getService(Class<T> clazz) {
        try {
            if (!services.containsKey(clazz)) services.put(clazz, clazz.getDeclaredConstructor().newInstance());
            return clazz.cast(services.get(clazz));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + clazz, e);
        }
    }

    public static void toggleNotification(boolean on) {
        Core.notificationOn = on;
    }
}
