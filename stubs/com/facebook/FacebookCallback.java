// Stand-in for the Facebook SDK's com.facebook.FacebookCallback; compile and test use only.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
