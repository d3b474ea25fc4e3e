/*
 * Contract of the game-facing SDK calls. Most report through the listener passed in. createRole
 * takes none, and setAccountListener registers the listener told about invalid accounts.
 */
package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/**
 * Public SDK entry points implemented by ValreLia.
 */
public interface IValreLia {
    /**
     * money and gameMoney are ints; every result on listener names the game's outTradeNo.
     */
    void pay(String uid, String username, String role, String zoneId, int money,
             int gameMoney, String outTradeNo, String itemName, String itemDesc, String orderSign,
             String productId, String notifyUrl, String extensionInfo, OrderCallbackListener listener);

    void register(CallbackListener listener);

    void createRole(String gameRoleId, String gameRoleName);

    void login(CallbackListener listener);

    void exit(ExitCallbackListener listener);

    void getUserInfo(CallbackListener listener);

    void isLogin(CallbackListener listener);

    void logout(CallbackListener listener);

    void setAccountListener(AccountCallBackListener listener);
}
