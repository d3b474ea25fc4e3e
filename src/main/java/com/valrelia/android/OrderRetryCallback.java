package com.valrelia.android;

import android.os.Bundle;

import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;

/**
 * Adapts the network dialog's CallbackListener to the order listener, adding the order's
 * outTradeNo. onSuccess is empty because the dialog listeners only ever call onError.
 */
class OrderRetryCallback implements CallbackListener {

    final CreateOrderThread orderThread;

    OrderRetryCallback(CreateOrderThread thread) {
      this.orderThread = thread;
    }

    public void onError(ValreLiaError error) {
      orderThread.payEventListener.onError(orderThread.outTradeNo, error);
    }

    public void onFailed(ValreLiaError error) {
      orderThread.payEventListener.onFailed(orderThread.outTradeNo, error);
    }

    public void onSuccess(Bundle result) {
    }
  }
