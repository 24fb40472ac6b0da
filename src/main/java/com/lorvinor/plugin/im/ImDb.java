/*
 * Keeps one static ImDb made by createInstance, which ImHostCallDx calls in initWithApp;
 * getInstance returns null until then and the latest instance after.
 */
package com.lorvinor.plugin.im;

import android.content.Context;

public class ImDb {
    private static ImDb msInstance = null;

    public static void createInstance(Context context) {
        msInstance = new ImDb(context);
    }

    public static ImDb getInstance() {
        return msInstance;
    }

    private static String DB_NAME = ImBasic.IM_DB_NAME;

    private static String[] DB_SQLS = new String[]{
    };

    private ImDb(Context context) {
    }
}
