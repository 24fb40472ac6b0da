// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.Core;

public class FriendService {
    /** From my friend settings, which the server sends at login; true when none is set. */
    public boolean isNeedMessageNotify(String account) {
        return Core.isNeedMessageNotify(account);
    }
}
