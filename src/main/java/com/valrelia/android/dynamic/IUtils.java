/*
 * Contract for the login-state and device helpers the SDK can swap at run time. The int constants
 * name the results of the two status checks below.
 */
package com.valrelia.android.dynamic;

import android.content.Context;

import com.valrelia.android.model.TouristUserParceable;

/**
 * Login-state and device helpers; AgreementUtils in the tree, or DUtils loaded from
 * assets/DExt.jar.
 */
public interface IUtils {
    /** Results of checkLoginedStatus / checkTouristLoginedStatus. */
    int STATUS_NOT_LOGINED = 0;
    /** The access token is still valid. */
    int STATUS_LOGINED = 1;
    /** expire_in has passed. */
    int STATUS_TOKEN_EXPIRED = 2;
    /** long_expire_in has passed. */
    int STATUS_REFRESH_EXPIRED = 3;

    boolean isConnectingToInternet(Context context);

    boolean checkIsLogined(Context context);

    boolean checkIsTouristLogined(Context context);

    boolean checkIsTouristLogined(TouristUserParceable tourist);

    boolean checkPassword(String password);

    /**
     * Returns one of the STATUS_ constants for the saved account; the tourist variant does the
     * same for the guest.
     */
    int checkLoginedStatus(Context context);

    int checkTouristLoginedStatus(Context context);

    int dip2px(Context context, float dpValue);

    void loginout(Context context);

    void loginoutUser(Context context);

    void loginoutTourist(Context context);
}
