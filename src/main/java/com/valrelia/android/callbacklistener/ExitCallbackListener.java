/*
 * Callback passed to IValreLia.exit, with one no-argument notice.
 */
package com.valrelia.android.callbacklistener;

public interface ExitCallbackListener {
    void onExit();
}
