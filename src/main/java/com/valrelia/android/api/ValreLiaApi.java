/*
 * Declares the calls, each taking an Android Context first, that an implementation serves for the
 * SDK. Most return a ValreLiaAuth; others return string arrays, bitmaps, a ProductInfo, a Notice
 * or booleans. The failure contract varies by method. Some declare Apache HttpException and
 * IOException, which propagate to callers such as task run methods. loadCaptcha alone declares
 * ValreLiaExceptionCode, and the rest declare no checked exception.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.valrelia.android.model.Notice;
import com.valrelia.android.model.ProductInfo;

import java.io.IOException;

import org.apache.http.HttpException;

public interface ValreLiaApi extends IAuthApi {

    public ValreLiaAuth fetchAuth(Context context, String captcha);

    /**
     * Apart from the two int parameters, every parameter is a String, so swapped arguments still
     * compile; call sites must keep this order.
     */
    public ValreLiaAuth registerAuth(Context context, String uid, String accessKey, String userName,
            String thirdAccessKey, int platform, String check, int channelId, String jpush_id)
            throws HttpException, IOException;

    public ValreLiaAuth loadAuth(Context context, String accessKey) throws HttpException, IOException;

    public ValreLiaAuth fetchAuthWithToken(Context context, String userId, String token);

    public String[] fetchServerList(Context context);

    /**
     * The only method here whose checked failure is ValreLiaExceptionCode rather than
     * HttpException or IOException.
     */
    public Bitmap loadCaptcha(Context context, String url) throws ValreLiaExceptionCode;

    public Bitmap loadLogo(Context context);

    public ValreLiaAuth fetchAuthWithCode(Context context, String tourAccessKey, int channelType,
            String accessKey, String googleCode, String refreshToken) throws HttpException, IOException;

    /**
     * Declares no checked exception, so callers can't catch network failure from it as they do for
     * login.
     */
    public ValreLiaAuth refreshAuth(Context context, String userId, String password, String captcha,
            ValreLiaAuth auth);

    public ValreLiaAuth bindAccount(Context context, String userName, String password, String uid,
            String accessKey) throws HttpException, IOException;

    public ValreLiaAuth bindPhone(Context context, String tel, String countryId, String captcha,
                                  String accessKey, String password) throws HttpException, IOException;

    public void resetSession(Context context);

    public void clearLoginState(Context context);

    public void onStart(Context activity);

    public void onLogout(Context context);

    public void saveSetting(Context context, String userId, String cookie);

    public String readCachedValue(Context context, String configName, String key);

	public void reportEvent(Context context, String uid, String accessToken, String appName,
	        String sdkChannel, String deviceImei, String appChannel);

	/**
	 * Takes a long start and end time plus an int page size and a continuation token, so repeated
	 * calls can walk results page by page.
	 */
	public ProductInfo fetchOrder(Context context, String uid, String accessKey, String serverId,
	        String productId, long startTime, long endTime, int pageSize, String nextPageToken)
	        throws HttpException, IOException;

	public void uploadLog(Context context, String user_id, String filePath,
			String type, String logType);

	
	Notice fetchNotice(Context context);

	public boolean verifyCode(Context context, String accessKey, String code) throws HttpException, IOException;
	
	String signRequest(Context context, String tel, String countryId, String nickname,
	        String password, String captcha) throws HttpException, IOException;


    /**
     * Nineteen String parameters in a row after Context; any reordering compiles unnoticed, so
     * keep implementation and callers aligned.
     */
    String[] fetchPayConfig(Context context, String uid, String localUid, String accessToken,
                            String username, String role, String appId, String serverId,
                            String channel, String merchantId, String money, String gameMoney, String outTradeNo,
                            String itemName, String itemDesc, String orderSign, String productId, String notifyUrl, String extensionInfo, String payType);

    boolean checkPaySupport(Context context, String rechargeOrderNo, String uid, String price,
                            String currency) throws HttpException, IOException;

    boolean checkLoginValid(Context context, String version,String apptype,String rsa_key,String timestamp,String user_id);

    /**
     * Both this and load declare HttpException and IOException, so callers must handle failure of
     * each separately.
     */
    void initialize(Context context) throws HttpException, IOException;

    void load(Context context) throws HttpException, IOException;

    String[] fetchSwitches(Context context);

    String uploadImage(Context context, String filePath, String type) throws HttpException, IOException;

    boolean verifyPurchase(Context context, String rechargeOrderNo, String orderId, String purchaseJson,
                           String signature, String token) throws HttpException, IOException;

    /**
     * LoginTask passes its Bundle values "username", "pwd", "uid" and "access_key" to a call of
     * this shape, in that order.
     */
    ValreLiaAuth login(Context context, String userId, String pwd, String uid, String accessKey)
            throws HttpException, IOException;

    void sendSmsCode(Context context, String tel, String countryId, String captcha, String type, String extra);

    /**
     * channelType and appleType are the only int parameters; the rest after Context are strings.
     */
    ValreLiaAuth loginThird(Context context, String channelUserId, String accessKey, String googleCode,
                            int channelType, String refreshToken, String appleAuthCode, int appleType)
            throws HttpException, IOException;

    void resetPassword(Context context, String tel, String countryId, String pwd, String captcha)
            throws HttpException, IOException;
}
