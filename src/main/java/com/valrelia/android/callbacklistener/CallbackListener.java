/*
 * Result callback of SDK calls: a Bundle on success, a ValreLiaError otherwise.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

public interface CallbackListener {
    void onSuccess(Bundle result);

    void onFailed(ValreLiaError error);

    void onError(ValreLiaError error);
}
