// IM SDK stand-in (see README and stubs/): own code in the SDK's names, only what the app calls.
package com.netease.nimlib.sdk;

import com.netease.nimlib.Core;

/** A service call's result; the callback runs on the main looper. */
public class InvocationFuture<T> {
    private RequestCallback<T> callback;

    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
    }

    public void success(T result) {
        Core.post(() -> { if (callback != null) callback.onSuccess(result); });
    }

    public void failed(int code) {
        Core.post(() -> { if (callback != null) callback.onFailed(code); });
    }

    public void exception(Throwable exception) {
        Core.post(() -> { if (callback != null) callback.onException(exception); });
    }
}
