// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.n.c.b;

import android.util.Log;

import com.netease.nimlib.Core;

import org.json.JSONObject;

/**
 * The LBS client: asks the LBS (the setting nim.lbs, host:port) which link address to use. The
 * app's c runs a request now (no address known) or in the background (the address is old).
 */
public final class b {
    private static final long REFRESH_MS = 10 * 60 * 1000L;

    /** Set when the last LBS request failed. */
    public boolean failed;
    /** When the link address was last fetched. */
    public long fetchTime;
    private volatile String link;

    public String link() throws Core.Fail {
        if (link == null) {
            new c(this, true).run();
        } else if (System.currentTimeMillis() - fetchTime > REFRESH_MS) {
            new Thread(new c(this, false), "nim-lbs").start();
        }
        if (link == null) throw new Core.Fail(Core.NO_CONNECTION);
        return link;
    }

    public static String lbsAddress(b owner) {
        return System.getProperty("nim.lbs");
    }

    public static void fetchLink(b owner, String lbsAddress) {
        try {
            owner.link = Core.ask(lbsAddress, new JSONObject().put("op", "lbs")).getString("link");
            owner.failed = false;
        } catch (Exception ex) {
            Log.i("core", "LBS " + lbsAddress + " failed: " + ex);
            owner.failed = true;
        }
    }
}
