/*
 * Single callback the game registers through IValreLia.setAccountListener.
 */
package com.valrelia.android.callbacklistener;

/**
 * Tells the game that the logged-in account is no longer valid.
 */
public interface AccountCallBackListener {
    void onAccountInvalid();
}
