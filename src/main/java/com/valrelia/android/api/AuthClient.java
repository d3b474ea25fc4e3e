/*
 * Client for the SDK server's account, login, config, upload and pay endpoints. Each call merges
 * its own fields over getBaseParams, signs the form with signParams, and sends it through an
 * ApiRequest over the host list chosen by its tag, so failover and host reordering come from
 * ApiRequest.request. Passwords are never sent as given: every call that carries one first fetches
 * a fresh RSA key and sends the encrypted text. Network failures either propagate as HttpException
 * or IOException or, through postOrFail and sneakyThrow, leave methods that declare neither.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.Notice;
import com.valrelia.android.model.ProductInfo;
import com.valrelia.android.model.RSAModel;
import com.valrelia.android.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.apache.http.Consts;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account, config and pay calls to the SDK server (the server stand-in in stubs/server answers
 * the same paths and fields).
 * Every call is a UTF-8 form POST to the first host of its host list that answers.
 */
public class AuthClient implements ValreLiaApi {

    /**
     * With 2, the first and second relogin calls on a thread go ahead and the third throws
     * E_CODE_PWD_TIMEOUT.
     */
    private static final int MAX_RELOGIN = 2;
    /**
     * Preferences file with one cookie string per user id; clearLoginState empties the whole file.
     */
    private static final String COOKIE_PREFS = "calravik_auth_cookie";

    // Relogins of the password login running on this thread
    private static final ThreadLocal<Integer> reloginCount = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            // Each thread starts at 0, so relogins on one thread never count against another.
            return 0;
        }
    };

    public AuthClient() {
    }

    /**
     * A new map is built on every call, so each request gets a current timestamp. Callers put
     * their own fields over it, so a key given by the caller wins.
     */
    public static Map<String, String> getBaseParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", AppInfo.appId);
        params.put("merchant_id", AppInfo.merchantId);
        params.put("server_id", AppInfo.serverId);
        params.put("channel_id", AppInfo.distributor);
        params.put("version", AppInfo.versionName);
        params.put("sdk_ver", AppInfo.sdkVersion);
        params.put("platform_type", AppInfo.platformType);
        params.put("udid", AppInfo.udid);
        params.put("timestamp", String.valueOf(HostConfig.currentTimeOffset()));
        return params;
    }

    public void appendParams(Context context, Map<String, String> params, String host) {
        params.put("login_mode", HostConfig.getInstance().getLoginModeFlag());
    }

    /**
     * sign = hex md5 of the values in key order followed by the app key.
     */
    public static void signParams(Map<String, String> params) {
        // The old sign is removed first, so signing an already signed map does not fold its
        // previous sign into the digest.
        params.remove("sign");
        StringBuilder sb = new StringBuilder();
        // TreeMap orders by key, so {b=2, a=1} hashes "12" followed by the app key. The keys
        // themselves are not hashed, and a null value is appended as the text "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            sb.append(entry.getValue());
        }
        sb.append(AppInfo.appKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two
                // digits, so the sign is always 32 lowercase hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            params.put("sign", hex.toString());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    private static LinkedList<String> hosts(String tag) {
        HostConfig config = HostConfig.getInstance();
        // Any unknown tag falls back to the login hosts. A null tag throws NullPointerException
        // from the String switch.
        switch (tag) {
            case "base_config":
                return config.getTouristList();
            case "pay_config":
                return config.getPayList();
            case "pay":
                return config.getPayHostList();
            case "upload":
                return config.getUploadList();
            default:
                return config.getLoginHosts();
        }
    }

    private String post(final Context context, String tag, final String path, final Map<String, String> extra)
            throws HttpException, IOException {
        // Retry 0 means each host of the tag's list is tried once. Any HttpException or
        // IOException escaping HttpManager still reaches request's catch, because execute declares
        // both.
        return new ApiRequest<String>() {
            @Override
            public String doRequest(String host) {
                // The form is rebuilt and re-signed inside doRequest, so every host tried gets a
                // fresh timestamp and a matching sign.
                Map<String, String> params = getBaseParams(context);
                params.putAll(extra);
                signParams(params);
                HttpPost request = HttpDNSConfig.queryCachePost(host + path, params);
                return HttpManager.executeForString(context, request);
            }
        }.request(0, hosts(tag), tag, 0);
    }

    // For callers that catch only ValreLiaExceptionCode: a network failure becomes one
    private String postOrFail(Context context, String tag, String path, Map<String, String> extra) {
        try {
            return post(context, tag, path, extra);
        } catch (HttpException | IOException e) {
            // ValreLiaExceptionCode has to be unchecked, since several methods here throw it
            // without declaring it.
            throw new ValreLiaExceptionCode(e);
        }
    }

    private String upload(final Context context, final String path, final String filePath,
                          final Map<String, String> extra) throws HttpException, IOException {
        // Always uses the upload host list under the tag "upload", whatever the path.
        return new ApiRequest<String>() {
            @Override
            public String doRequest(String host) {
                Map<String, String> params = getBaseParams(context);
                params.putAll(extra);
                signParams(params);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The file goes in the "file" part and each signed parameter in a UTF-8 text part.
                // Unlike post, entries with null values are left out of the parts.
                builder.addBinaryBody("file", new File(filePath));
                ContentType text = ContentType.create("text/plain", Consts.UTF_8);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        builder.addTextBody(entry.getKey(), entry.getValue(), text);
                    }
                }
                HttpPost request = new HttpPost(host + path);
                request.setEntity(builder.build());
                return HttpManager.executeForString(context, request);
            }
        }.request(0, HostConfig.getInstance().getUploadList(), "upload", 0);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Arguments are key, value pairs. A trailing key with no value is dropped and a repeated
        // key keeps its last value, so params("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * One extra POST per call: every request that carries a password first fetches its own key and
     * hash.
     */
    private RSAModel fetchRsaKey(Context context) throws HttpException, IOException {
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.parseRsaKeyStrict(post(context, "login", "/api/client/rsa", params()));
        return auth.rsa;
    }

    /**
     * Base64 of RSA/ECB/PKCS1Padding over hash + password.
     */
    private static String encryptPassword(RSAModel rsa, String password) {
        try {
            // rsa.key is Base64 of an X.509 public key. The hash from the same answer is prefixed
            // to the password, so both must come from one fetch.
            byte[] keyBytes = Base64.decode(rsa.key, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding limits the plaintext to the key length in bytes minus 11, which
            // is 245 bytes for a 2048-bit key, and that bounds the hash plus the password.
            byte[] encrypted = cipher.doFinal((rsa.hash + password).getBytes("UTF-8"));
            // NO_WRAP keeps the result on one line for a form field.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Any key or cipher failure reaches the caller unchecked.
            throw new ValreLiaExceptionCode(e);
        }
    }

    private String encryptWithNewKey(Context context, String password) throws HttpException, IOException {
        return encryptPassword(fetchRsaKey(context), password);
    }

    // Reads a login answer (uid, access_key, expires) and adds the user info of the new token
    private ValreLiaAuth loginResult(Context context, String result, int channelType) {
        // This makes two requests. The login answer gives uid and access key, then user.info for
        // that token fills in the rest through mergeFrom. If the second call fails, the exception
        // propagates and no partial auth is returned.
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.parseLogin(result, context);
        auth.mergeFrom(fetchAuthInfo(context, auth.uid, auth.accessKey, "", "", channelType, ""));
        return auth;
    }

    /**
     * Password login; plainPassword is kept to encrypt it again on relogin.
     */
    public ValreLiaAuth relogin(Context context, String userId, String plainPassword, String uid, String accessKey,
                                String check, ValreLiaAuth auth) {
        // The count rises before any request, so failed attempts count too. It only goes back to 0
        // in login or refreshAuth.
        int count = reloginCount.get() + 1;
        if (count > MAX_RELOGIN) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT,
                    ValreLiaExceptionCode.getErrorMessage(ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT));
        }
        reloginCount.set(count);
        try {
            // Each attempt replaces auth.rsa with a new key, so the password is always encrypted
            // with the hash the server has just sent.
            auth.rsa = fetchRsaKey(context);
            return new LoginRequest(this, context, userId, encryptPassword(auth.rsa, plainPassword), check, accessKey, uid,
                    auth, plainPassword).request(0, HostConfig.getInstance().getLoginHosts(), "login", 0);
        } catch (HttpException | IOException e) {
            // Rethrows the original HttpException or IOException, although relogin declares
            // neither.
            throw sneakyThrow(e);
        }
    }

    /**
     * User info of a token (parseUserInfo). thirdAccessKey is the third-party token, platform the
     * channel type (0 = own account).
     */
    public ValreLiaAuth fetchAuthInfo(Context context, String uid, String accessKey, String userName,
                                      String thirdAccessKey, int platform, String check) {
        try {
            // Empty strings that callers pass for refresh_token or check are still sent and
            // signed.
            String result = post(context, "login", "/api/client/user.info", params("uid", uid,
                    "access_key", accessKey, "refresh_token", thirdAccessKey,
                    "channel_type", String.valueOf(platform), "check", check));
            ValreLiaAuth auth = new ValreLiaAuth();
            auth.parseUserInfo(result);
            return auth;
        } catch (HttpException | IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public ValreLiaAuth login(Context context, String userId, String pwd, String uid, String accessKey)
            throws HttpException, IOException {
        // A fresh password login clears this thread's relogin count.
        reloginCount.set(0);
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.rsa = fetchRsaKey(context);
        return new LoginRequest(this, context, userId, encryptPassword(auth.rsa, pwd), "", accessKey, uid, auth, pwd)
                .request(0, HostConfig.getInstance().getLoginHosts(), "login", 0);
    }

    /**
     * Guest (trial) login of this device; captcha is the image captcha text, may be empty.
     */
    @Override
    public ValreLiaAuth fetchAuth(Context context, String captcha) {
        // postOrFail is used because this method declares no checked exceptions.
        String result = postOrFail(context, "login", "/api/client/login.guest", params("captcha", captcha));
        return loginResult(context, result, 0);
    }

    /**
     * User info of a token, as fetchAuthInfo.
     */
    @Override
    public ValreLiaAuth registerAuth(Context context, String uid, String accessKey, String userName,
                                     String thirdAccessKey, int platform, String check, int channelId, String jpush_id)
            throws HttpException, IOException {
        return fetchAuthInfo(context, uid, accessKey, userName, thirdAccessKey, platform, check);
    }

    /**
     * Token refresh of the current access token.
     */
    @Override
    public ValreLiaAuth loadAuth(Context context, String accessKey) throws HttpException, IOException {
        String result = post(context, "login", "/api/client/token.refresh", params("access_key", accessKey));
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.parseAccessKey(result, context);
        return auth;
    }

    @Override
    public ValreLiaAuth fetchAuthWithToken(Context context, String userId, String token) {
        return fetchAuthInfo(context, userId, token, "", "", 0, "");
    }

    @Override
    public String[] fetchServerList(Context context) {
        // The array is a snapshot of the login hosts; reordering afterwards does not change it.
        LinkedList<String> list = HostConfig.getInstance().getLoginHosts();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Any image by URL (notice images).
     */
    @Override
    public Bitmap loadCaptcha(Context context, String url) throws ValreLiaExceptionCode {
        try {
            // Not sent through ApiRequest, so the URL is fetched once with no host failover.
            byte[] bytes = HttpManager.executeForBytes(context, HttpDNSConfig.queryCacheGet(url));
            // decodeByteArray returns null when the bytes are not an image, so the result can be
            // null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (ValreLiaExceptionCode e) {
            // Rethrown as it is, so a server error is not wrapped a second time by the catch
            // below.
            throw e;
        } catch (Exception e) {
            // network failures arrive undeclared from HttpManager
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * The image captcha of this device.
     */
    @Override
    public Bitmap loadLogo(final Context context) {
        try {
            return new ApiRequest<Bitmap>() {
                @Override
                public Bitmap doRequest(String host) {
                    // path() replaces any path already in the host string. This is a GET with only
                    // udid and app_id, and it carries no sign.
                    Uri uri = Uri.parse(host).buildUpon().path("/api/client/captcha")
                            .appendQueryParameter("udid", AppInfo.udid)
                            .appendQueryParameter("app_id", AppInfo.appId).build();
                    HttpGet request = HttpDNSConfig.queryCacheGet(uri.toString());
                    byte[] bytes = HttpManager.executeForBytes(context, request);
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }.request(0, HostConfig.getInstance().getLoginHosts(), "login", 0);
        } catch (HttpException | IOException e) {
            // Only network failures are converted here, after each login host has been tried once.
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * Binds a Google/Facebook account to the guest: (tour_access_key, channel_type, access_key,
     * google_code, refresh_token).
     */
    @Override
    public ValreLiaAuth fetchAuthWithCode(Context context, String tourAccessKey, int channelType, String accessKey,
                                          String googleCode, String refreshToken) throws HttpException, IOException {
        String result = post(context, "login", "/api/client/bind.third", params("tour_access_key", tourAccessKey,
                "channel_type", String.valueOf(channelType), "access_key", accessKey, "google_code", googleCode,
                "refresh_token", refreshToken));
        // channelType is passed on to user.info as its channel_type.
        return loginResult(context, result, channelType);
    }

    /**
     * Logs in again with the password and captcha.
     */
    @Override
    public ValreLiaAuth refreshAuth(Context context, String userId, String password, String captcha, ValreLiaAuth auth) {
        // The reset comes first, so this call counts as the first relogin on the thread.
        reloginCount.set(0);
        return relogin(context, userId, password, "", "", captcha, auth);
    }

    /**
     * Gives the guest (uid, access key) a user name and password.
     */
    @Override
    public ValreLiaAuth bindAccount(Context context, String userName, String password, String uid, String accessKey)
            throws HttpException, IOException {
        // The password goes out encrypted with a key fetched just for this request.
        String result = post(context, "login", "/api/client/bind.account", params("username", userName,
                "pwd", encryptWithNewKey(context, password), "uid", uid, "access_key", accessKey));
        return loginResult(context, result, 0);
    }

    /**
     * Gives the guest a phone login: (tel, country_id, SMS code, guest access key, password); the
     * answer carries only the uid.
     */
    @Override
    public ValreLiaAuth bindPhone(Context context, String tel, String countryId, String captcha, String accessKey,
                                  String password) throws HttpException, IOException {
        String result = post(context, "login", "/api/client/bind.phone", params("tel", tel,
                "country_id", countryId, "captcha", captcha, "access_key", accessKey,
                "pwd", encryptWithNewKey(context, password)));
        ValreLiaAuth auth = new ValreLiaAuth();
        // optString gives an empty uid when the field is missing; no other field of auth is set.
        auth.uid = checkedJson(result).optString("uid");
        return auth;
    }

    @Override
    public void resetSession(Context context) {
        clearLoginState(context);
    }

    /**
     * Drops the stored cookies (saveSetting).
     */
    @Override
    public void clearLoginState(Context context) {
        // commit writes synchronously, so the cookies are gone when this returns.
        context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    public void onStart(Context activity) {
        // nothing to prepare: the host config is loaded by SdkInitializer
    }

    @Override
    public void onLogout(Context context) {
        clearLoginState(context);
    }

    @Override
    public void saveSetting(Context context, String userId, String cookie) {
        // One entry per userId; saving again for the same id replaces the cookie.
        context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE).edit().putString(userId, cookie).commit();
    }

    @Override
    public String readCachedValue(Context context, String configName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(configName, Context.MODE_PRIVATE);
        // A missing key gives an empty string.
        return prefs.getString(key, "");
    }

    /**
     * Zone report of the logged-in account.
     */
    @Override
    public void reportEvent(Context context, String uid, String accessToken, String appName,
                            String sdkChannel, String deviceImei, String appChannel) {
        String result = postOrFail(context, "login", "/api/client/zone", params("uid", uid,
                "access_key", accessToken, "app_name", appName, "sdk_channel", sdkChannel,
                "device_imei", deviceImei, "app_channel", appChannel));
        // Nothing is returned; a failed answer can only surface as an exception from
        // validateResponse.
        ValreLiaAuth.validateResponse(result);
    }

    /**
     * Order history page: (uid, access key, server id, product id, start ms, end ms, page size,
     * next page token). The data is checked against the app key.
     */
    @Override
    public ProductInfo fetchOrder(Context context, String uid, String accessKey, String serverId,
                                  String productId, long startTime, long endTime, int pageSize, String nextPageToken)
            throws HttpException, IOException {
        // Tag "pay" selects getPayHostList, not the pay-config list used by load.
        String result = post(context, "pay", "/api/pay/orders", params("uid", uid, "access_key", accessKey,
                "server_id", serverId, "product_id", productId, "start_time", String.valueOf(startTime),
                "end_time", String.valueOf(endTime), "page_size", String.valueOf(pageSize),
                "next_page_token", nextPageToken));
        // The app key is handed to parseResult to check the data.
        return ValreLiaAuth.parseResult(AppInfo.appKey, result);
    }

    @Override
    public void uploadLog(Context context, String user_id, String filePath, String type, String logType) {
        try {
            upload(context, "/api/upload/log", filePath, params("type", type, "user_id", user_id,
                    "log_type", logType));
        } catch (HttpException | IOException e) {
            // Failures are only logged, so the caller cannot tell whether the log arrived.
            LogUtils.printExceptionStackTrace(e);
        }
    }

    @Override
    public String uploadImage(Context context, String filePath, String type) throws HttpException, IOException {
        return upload(context, "/api/upload/image", filePath, params("type", type));
    }

    @Override
    public Notice fetchNotice(Context context) {
        return ValreLiaAuth.parseNotice(context, postOrFail(context, "login", "/api/client/notice", params()));
    }

    /**
     * Activation: (access key, SMS code).
     */
    @Override
    public boolean verifyCode(Context context, String accessKey, String code) throws HttpException, IOException {
        String result = post(context, "login", "/api/client/activate", params("access_key", accessKey, "code", code));
        return new ValreLiaAuth().isCodeOk(result);
    }

    /**
     * Phone registration: (tel, country_id, nickname, password, SMS code); returns the new uid.
     */
    @Override
    public String signRequest(Context context, String tel, String countryId, String nickname, String password,
                              String captcha) throws HttpException, IOException {
        String result = post(context, "login", "/api/client/reg", params("tel", tel, "country_id", countryId,
                "nickname", nickname, "captcha", captcha, "pwd", encryptWithNewKey(context, password)));
        return new ValreLiaAuth().updateUid(context, result);
    }

    /**
     * Order creation, as SdkLoader.ApiClient.requestOrder passes it; returns {order_no, recharge_order_no}.
     */
    @Override
    public String[] fetchPayConfig(Context context, String uid, String localUid, String accessToken,
                                   String username, String role, String appId, String serverId, String channel,
                                   String merchantId, String money, String gameMoney, String outTradeNo,
                                   String itemName, String itemDesc, String orderSign, String productId,
                                   String notifyUrl, String extensionInfo, String payType) {
        // app_id, server_id, channel_id and merchant_id are also base parameters. Because these
        // fields are put over the base map, the values passed here are the ones sent and signed.
        Map<String, String> p = params("uid", uid, "local_uid", localUid, "access_key", accessToken,
                "username", username, "role", role, "app_id", appId, "server_id", serverId, "channel_id", channel,
                "merchant_id", merchantId, "money", money, "game_money", gameMoney, "out_trade_no", outTradeNo,
                "item_name", itemName, "item_desc", itemDesc, "order_sign", orderSign, "product_id", productId,
                "notify_url", notifyUrl, "extension_info", extensionInfo, "pay_type", payType);
        // postOrFail is used, so a network failure surfaces as ValreLiaExceptionCode.
        return new ValreLiaAuth().parseOrderNos(postOrFail(context, "pay", "/api/pay/order.create", p));
    }

    /**
     * Google price upload: (recharge_order_no, uid, price in micros, currency).
     */
    @Override
    public boolean checkPaySupport(Context context, String rechargeOrderNo, String uid, String price, String currency)
            throws HttpException, IOException {
        String result = post(context, "pay", "/api/pay/price.upload", params("recharge_order_no", rechargeOrderNo,
                "uid", uid, "price", price, "currency", currency));
        return new ValreLiaAuth().isCodeOk(result);
    }

    @Override
    public boolean checkLoginValid(Context context, String version, String apptype, String rsa_key,
                                   String timestamp, String user_id) {
        String result = postOrFail(context, "login", "/api/client/login.check", params("version", version,
                "apptype", apptype, "rsa_key", rsa_key, "timestamp", timestamp, "user_id", user_id));
        return new ValreLiaAuth().isCheckPassed(result);
    }

    /**
     * Base config: hosts and switches (HostConfig), server time, countries.
     */
    @Override
    public void initialize(Context context) throws HttpException, IOException {
        // Goes to the tourist host list under tag base_config.
        String result = post(context, "base_config", "/api/client/config", params());
        JSONObject json = checkedJson(result);
        HostConfig config = HostConfig.getInstance();
        // The hosts are applied and the server time synced before markConfigLoaded, so anything
        // checking the mark sees both. A failure before this point leaves the mark unset.
        config.applyConfig(json, context, 0);
        config.syncServerTime(json);
        HostConfig.markConfigLoaded("config");
        // countryList is optional, and parseCountries reads the raw answer text again.
        if (json.has("countryList")) {
            new ValreLiaAuth().parseCountries(context, result);
        }
    }

    /**
     * Pay config: the pay hosts.
     */
    @Override
    public void load(Context context) throws HttpException, IOException {
        String result = post(context, "pay_config", "/api/pay/config", params());
        // The pay hosts are applied before the mark, as in initialize.
        HostConfig.getInstance().applyConfig(checkedJson(result), context, 1);
        HostConfig.markConfigLoaded("payConfig");
    }

    private static JSONObject checkedJson(String result) {
        try {
            JSONObject json = ValreLiaAuth.parseJson(result);
            // checkCode runs before the object is returned, so callers read fields only from an
            // answer that passed it. A body that is not JSON becomes ValreLiaExceptionCode.
            ValreLiaAuth.checkCode(json);
            return json;
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(e);
        }
    }

    /**
     * {find_password_state, find_password_url, user_agreement_state, user_agreement_url,
     * customer_service_center_url}
     */
    @Override
    public String[] fetchSwitches(Context context) {
        // Sent to the same base_config hosts as initialize.
        return new ValreLiaAuth().parseSettings(postOrFail(context, "base_config", "/api/client/switches",
                params()));
    }

    @Override
    public boolean verifyPurchase(Context context, String rechargeOrderNo, String orderId, String purchaseJson,
                                  String signature, String token) throws HttpException, IOException {
        String result = post(context, "pay", "/api/pay/google.verify", params("recharge_order_no", rechargeOrderNo,
                "order_id", orderId, "purchase_data", purchaseJson, "signature", signature,
                "purchase_token", token));
        return new ValreLiaAuth().isCodeOk(result);
    }

    /**
     * Sends an SMS code to tel; -105 means an image captcha is needed first.
     */
    @Override
    public void sendSmsCode(Context context, String tel, String countryId, String captcha, String type,
                            String extra) {
        // Returns nothing; failures surface only as exceptions.
        ValreLiaAuth.validateResponse(postOrFail(context, "login", "/api/client/sms.send", params("tel", tel,
                "country_id", countryId, "captcha", captcha, "type", type, "extra", extra)));
    }

    /**
     * Google (1), Facebook (2) or Apple (4) login.
     */
    @Override
    public ValreLiaAuth loginThird(Context context, String channelUserId, String accessKey, String googleCode,
                                   int channelType, String refreshToken, String appleAuthCode, int appleType)
            throws HttpException, IOException {
        // Both channelType and appleType are sent as decimal strings, and loginResult then fetches
        // the user info for the returned token.
        String result = post(context, "login", "/api/client/login.third", params("channel_user_id", channelUserId,
                "access_key", accessKey, "google_code", googleCode, "channel_type", String.valueOf(channelType),
                "refresh_token", refreshToken, "apple_auth_code", appleAuthCode,
                "apple_type", String.valueOf(appleType)));
        return loginResult(context, result, channelType);
    }

    @Override
    public void resetPassword(Context context, String tel, String countryId, String pwd, String captcha)
            throws HttpException, IOException {
        // The password is encrypted with a freshly fetched key, as in bindAccount, bindPhone and
        // signRequest.
        ValreLiaAuth.validateResponse(post(context, "login", "/api/client/reset.password", params("tel", tel,
                "country_id", countryId, "pwd", encryptWithNewKey(context, pwd), "captcha", captcha)));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the original exception is thrown
        // unchanged. T is inferred as an unchecked type at the call site, so callers can write
        // throw sneakyThrow(e) without declaring anything, and the method never returns normally.
        throw (T) thrown;
    }
}
