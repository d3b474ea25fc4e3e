/*
 * Callbacks of one SDK request task: start and finish notices around a Bundle result.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/**
 * Listener of the SDK request tasks. Success bundle: "auth" (ValreLiaAuth) or "request" (new uid);
 * failure bundle: "e_code" (int) and "message" (String).
 */
public interface TaskCallBackListener {
    void onStart();

    void onFinish();

    void onSuccess(Bundle result);

    void onFailed(Bundle result);
}
