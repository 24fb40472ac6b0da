// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.k;

import android.util.Log;

/** The SDK's log. */
public final class a_2 {
    public static void a(String tag, String message) {
        Log.i(tag, message);
    }
}
