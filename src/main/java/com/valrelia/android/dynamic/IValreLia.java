package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/**
 * Public SDK entry points implemented by ValreLia.
 */
public interface IValreLia {
    void pay(String username, String gameServerId, String gameServerName, String gameRoleId, int amount,
             int gameAmount, String gameTransNo, String productTicketId, String productName, String productDesc,
             String bsExtendData, String amountBase, String payGameToken, OrderCallbackListener listener);

    void register(CallbackListener listener);

    void createRole(String gameRoleId, String gameRoleName);

    void login(CallbackListener listener);

    void exit(ExitCallbackListener listener);

    void getUserInfo(CallbackListener listener);

    void isLogin(CallbackListener listener);

    void logout(CallbackListener listener);

    void setAccountListener(AccountCallBackListener listener);
}
