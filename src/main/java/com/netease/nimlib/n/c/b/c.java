package com.netease.nimlib.n.c.b;

import android.util.Log;

final class c implements Runnable {
    final b owner;
    final boolean now;

    c(b owner, boolean now) {
        this.owner = owner;
        this.now = now;
    }

    @Override
    public final void run() {
        Log.i("core", "get server address from LBS " + (this.now?"now":"on background"));
        b.fetchLink(this.owner, b.lbsAddress(this.owner));
        // The timestamp is recorded only when the owner's failed flag is false.
        if(!this.owner.failed) {
            this.owner.fetchTime = System.currentTimeMillis();
        }
    }
}
