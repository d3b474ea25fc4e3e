package com.valrelia.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.valrelia.android.model.Notice;
import com.valrelia.android.model.ProductInfo;

import java.io.IOException;

import org.apache.http.HttpException;

public interface ValreLiaApi extends IAuthApi {

    public ValreLiaAuth fetchAuth(Context context, String userId);

    public ValreLiaAuth registerAuth(Context context, String userId, String pwd, String userName,
            String checkCode, int type, String accessKey, int channelId, String jpush_id)
            throws HttpException, IOException;

    public ValreLiaAuth loadAuth(Context context, String refreshToken) throws HttpException, IOException;

    public ValreLiaAuth fetchAuthWithToken(Context context, String userId, String token);

    public String[] fetchServerList(Context context);

    public Bitmap loadCaptcha(Context context, String url) throws ValreLiaExceptionCode;

    public Bitmap loadLogo(Context context);

    public ValreLiaAuth fetchAuthWithCode(Context context, String userId, int codeType,
            String accessKey, String code, String jpush_id) throws HttpException, IOException;

    public ValreLiaAuth refreshAuth(Context context, String userId, String sign, String signKey,
            ValreLiaAuth auth);

    public ValreLiaAuth bindAccount(Context context, String userId, String sign, String signKey,
            String jpush_id) throws HttpException, IOException;

    public ValreLiaAuth bindPhone(Context context, String userId, String sign, String signKey,
                                  String code, String jpush_id) throws HttpException, IOException;

    public void resetSession(Context context);

    public void clearLoginState(Context context);

    public void onStart(Context activity);

    public void onLogout(Context context);

    public void saveSetting(Context context, String userId, String cookie);

    public String readCachedValue(Context context, String configName, String key);

	public void reportEvent(Context context, String uid, String accessToken, String appName,
	        String sdkChannel, String deviceImei, String appChannel);

	public ProductInfo fetchOrder(Context context, String userId, String role_id, String server_id,
	        String product_id, long order_type, long price, int count, String ext)
	        throws HttpException, IOException;

	public void uploadLog(Context context, String user_id, String filePath,
			String type, String logType);

	
	Notice fetchNotice(Context context);

	public boolean verifyCode(Context context, String phone, String code) throws HttpException, IOException;
	
	String signRequest(Context context, String userId, String extra, String user_info,
	        String password, String sign) throws HttpException, IOException;


    String[] fetchPayConfig(Context context, String channel_id, String pid, String orderid,
                            String amount, String version, String pay_signature, String version_payapp,
                            String pay_signature_payapp, String otp, String payapp, String bundleid, String game,
                            String role_vip, String server_id, String role_level, String payseed, String ext, String sign, String signKey);

    boolean checkPaySupport(Context context, String pay_type, String pid, String orderid,
                            String amount) throws HttpException, IOException;

    boolean checkLoginValid(Context context, String version,String apptype,String rsa_key,String timestamp,String user_id);

    void initialize(Context context) throws HttpException, IOException;

    void load(Context context) throws HttpException, IOException;

    String[] fetchSwitches(Context context);

    String uploadImage(Context context, String filePath, String type) throws HttpException, IOException;

    boolean verifyPurchase(Context context, String rechargeOrderNo, String orderId, String purchaseJson,
                           String signature, String token) throws HttpException, IOException;

    ValreLiaAuth login(Context context, String userId, String pwd, String uid, String accessKey)
            throws HttpException, IOException;

    void sendSmsCode(Context context, String tel, String countryId, String captcha, String type, String extra);

    ValreLiaAuth loginThird(Context context, String channelUserId, String accessKey, String googleCode,
                            int channelType, String refreshToken, String appleAuthCode, int appleType)
            throws HttpException, IOException;

    void resetPassword(Context context, String tel, String countryId, String pwd, String captcha)
            throws HttpException, IOException;
}
