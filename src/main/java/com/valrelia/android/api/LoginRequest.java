/*
 * Performs a password login against one host and returns the caller's ValreLiaAuth filled in. It
 * builds the /api/client/login form and signs it. It posts the form and lets auth parse the
 * answer. It then fetches the account details with the new access key and merges them into that
 * same object. Two refusals are turned into a fresh attempt through AuthClient.relogin. An HTTP
 * 403 first clears the saved login state. An expired password key first lets auth read the new key
 * from the response. password is what is sent as pwd; plainPassword is only handed on to relogin.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelia.android.api.asynchttp.HTTPFobiddenException;
import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;

class LoginRequest extends ApiRequest<ValreLiaAuth> {

    final Context context;
    final String userId;
    final String password;
    final String check;
    final String accessKey;
    final String uid;
    final ValreLiaAuth auth;
    final String plainPassword;
    final AuthClient authClient;

    LoginRequest(AuthClient authClient, Context context, String userId,
              String password, String check, String accessKey, String uid,
              ValreLiaAuth auth, String plainPassword) {

        this.authClient = authClient;
        this.context = context;
        this.userId = userId;
        this.password = password;
        this.check = check;
        this.accessKey = accessKey;
        this.uid = uid;
        this.auth = auth;
        this.plainPassword = plainPassword;
    }

    @Override
    public ValreLiaAuth execute(String host) throws ValreLiaExceptionCode {

        Uri.Builder builder = Uri.parse(host).buildUpon();
        builder.path("/api/client/login");

        // Base params come first, so the login fields put below replace any base entry with the
        // same key.
        Map<String, String> params = AuthClient.getBaseParams(context);
        addCommonParams(params);
        params.put("user_id", userId);
        params.put("pwd", password);
        // Empty or null check, access_key and uid are left out of the form rather than sent empty.
        if (!TextUtils.isEmpty(check)) {
            params.put("check", check);
        }
        if (!TextUtils.isEmpty(accessKey)) {
            params.put("access_key", accessKey);
        }
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        authClient.appendParams(context, params, host);
        // Signing is the last change to params before they are copied into the POST body.
        AuthClient.signParams(params);

        String result = null;
        Uri uri = builder.build();
        LogUtils.e("", uri.toString());
        HttpPost request = HttpDNSConfig.queryCachePost(uri.toString(), params);
        request.addHeader("User-Agent", "Mozilla/5.0 GameSDK");
        LogUtils.d(request.getURI().toString());
        try {

            result = HttpManager.executeForString(context, request);

            auth.parseLogin(result, context);

        } catch (HTTPFobiddenException e) {
            LogUtils.printExceptionStackTrace(e);
            authClient.clearLoginState(context);

            return authClient.relogin(context, userId, plainPassword, uid, accessKey, check, auth);
        } catch (ValreLiaExceptionCode e) {
            // executeForString throws ValreLiaExceptionCode only as the 403 caught above, so an
            // exception reaching this check comes from parseLogin, and result already holds the
            // body.
            if (e.mCode == ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT) {
                // The RSA key expired: refresh it from the response and log in again
                auth.parseRsa(result);
                return authClient.relogin(context, userId, plainPassword, uid, accessKey, check, auth);
            } else {
                throw e;
            }
        }

        // Non-2xx statuses other than 403 and network failures are not caught above and leave
        // execute() before this point.
        ValreLiaAuth authInfo = authClient.fetchAuthInfo(context, "", auth.accessKey, "", "", 0, check);
        auth.mergeFrom(authInfo);
        return auth;
    }
}
