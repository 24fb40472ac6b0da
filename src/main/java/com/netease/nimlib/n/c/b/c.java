package com.netease.nimlib.n.c.b;

final class c implements Runnable {
    final b b_3;
    final boolean a;

    c(b owner, boolean now) {
        this.b_3 = owner;
        this.a = now;
    }

    @Override
    public final void run() {
        com.netease.nimlib.k.a_2.a("core", "get server address from LBS " + (this.a?"now":"on background"));
        b.access$2400(this.b_3, b.access$2300(this.b_3));
        // The timestamp is recorded only when the owner's b_3 flag is false.
        if(!this.b_3.b_3) {
            this.b_3.e = System.currentTimeMillis();
        }
    }
}
