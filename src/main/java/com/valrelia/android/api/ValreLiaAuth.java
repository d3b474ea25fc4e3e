/*
 * Holds a user's session (uid, keys, expiry times, profile, RSA key, coupon, notice) and turns
 * server JSON replies into it or into other models. The static factories copy a stored user
 * parcelable into a new instance. Most parsers call parseJson, then checkCode, which requires code
 * 0. They wrap a JSONException in ValreLiaExceptionCode and rethrow everything unchecked through
 * sneakyThrow, so callers need not declare it. computeExpires is shared by the login, session and
 * access-key parsers and also sets longExpires. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.Coupon;
import com.valrelia.android.model.ErrorInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.Notice;
import com.valrelia.android.model.ProductInfo;
import com.valrelia.android.model.RSAModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.CountryCache;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SignVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ValreLiaAuth implements Parcelable {
	public String uid;
	public String accessKey;
	public String expires;
	public String longExpires;
	public String uname;
	public String avatar;
	public String bigAvatar;
	public String thirdAccessKey;
	public boolean activated;
	public RSAModel rsa;
	public Coupon coupon;
	public Notice notice;

	/**
	 * A null activation is written back into the passed user as "true". Boolean.valueOf then
	 * yields true only for "true" in any letter case. The display name comes from nickname.
	 */
	public static ValreLiaAuth fromUser(UserParcelable userParcelable) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.uid = String.valueOf(userParcelable.uid);
		auth.accessKey = userParcelable.access_token;
		auth.expires = String.valueOf(userParcelable.expire_in);
		auth.longExpires = String.valueOf(userParcelable.long_expire_in);
		auth.uname = userParcelable.nickname;
		auth.avatar = userParcelable.avatar;
		auth.bigAvatar = userParcelable.s_avatar;
		auth.thirdAccessKey = userParcelable.third_accessKey;
		if (userParcelable.activation == null) {
			userParcelable.activation = "true";
		}
		auth.activated = Boolean.valueOf(userParcelable.activation);
		return auth;
	}

	/**
	 * Same as fromUser, but with no third-party key.
	 */
	public static ValreLiaAuth fromTouristUser(TouristUserParceable userParcelable) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.uid = String.valueOf(userParcelable.uid);
		auth.accessKey = userParcelable.access_token;
		auth.expires = String.valueOf(userParcelable.expire_in);
		auth.longExpires = String.valueOf(userParcelable.long_expire_in);
		auth.uname = userParcelable.nickname;
		auth.avatar = userParcelable.avatar;
		auth.bigAvatar = userParcelable.s_avatar;
		if (userParcelable.activation == null) {
			userParcelable.activation = "true";
		}
		auth.activated = Boolean.valueOf(userParcelable.activation);
		return auth;
	}

	/**
	 * Same as fromUser, but the name comes from username and no third-party key is copied.
	 */
	public static ValreLiaAuth fromUserName(UserParcelable userParcelable) {
		ValreLiaAuth auth = new ValreLiaAuth();
		auth.uid = String.valueOf(userParcelable.uid);
		auth.accessKey = userParcelable.access_token;
		auth.expires = String.valueOf(userParcelable.expire_in);
		auth.longExpires = String.valueOf(userParcelable.long_expire_in);
		auth.uname = userParcelable.username;
		auth.avatar = userParcelable.avatar;
		auth.bigAvatar = userParcelable.s_avatar;
		if (userParcelable.activation == null) {
			userParcelable.activation = "true";
		}
		auth.activated = Boolean.valueOf(userParcelable.activation);
		return auth;
	}

	public static void checkCode(JSONObject jsonObject)
			throws ValreLiaExceptionCode {
		// A missing code reads as -1, so it fails like any non-zero code; the message defaults to
		// "invalid response".
		int ret = jsonObject.optInt("code", -1);
		if (ret != 0) {
			String message = jsonObject.optString("message", "invalid response");
			throw new ValreLiaExceptionCode(ret, message, jsonObject);
		}
	}

	public static JSONObject parseJson(String result)
			throws ValreLiaExceptionCode, JSONException {
		// Null or empty text fails with -10002 before any parsing.
		if (TextUtils.isEmpty(result)) {
			throw new ValreLiaExceptionCode(-10002);
		}
		Object json = new JSONTokener(result).nextValue();
		// Any top-level value that is not an object (array, string, number, JSON null) fails with
		// -10001, and the raw text is appended to the message.
		if (json == null || !(json instanceof JSONObject)) {
			String message = ValreLiaExceptionCode
					.getErrorMessage(-10001);
			throw new ValreLiaExceptionCode(-10001, message
					+ result);
		}
		return (JSONObject) json;
	}

	public String[] parseOrderNos(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			// Missing order numbers come back as empty strings.
			return new String[] { json.optString("order_no"),
					json.optString("recharge_order_no") };
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public String[] parseSettings(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			// Five entries in fixed order; a missing agreement state becomes "0".
			return new String[] {
					json.optString("find_password_state", ""),
					json.optString("find_password_url", ""),
					// an int (agreement type): the caller parses it with Integer.valueOf
					String.valueOf(json.optInt("user_agreement_state")),
					json.optString("user_agreement_url",
							""),
					json.optString(
							"customer_service_center_url", "") };
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	/**
	 * Returns normally only for a parsable object with code 0; otherwise it throws unchecked.
	 */
	public static void validateResponse(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}

	}

	/**
	 * Same test as validateResponse, but every failure becomes false.
	 */
	public static boolean isResponseValid(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			return true;
		} catch (JSONException e) {
			return false;
		} catch (Throwable x) {
			return false;
		}

	}

	public static Notice parseNotice(Context context, String response) {
		try{
			JSONObject json = parseJson(response);
			checkCode(json);
			// After checkCode this is always 0. open_login defaults to 1, while other missing
			// numbers read as 0 and missing strings as "".
			int code=json.optInt("code");
			String message=json.optString("message");
			int open_login=json.optInt("open_login",1);
			int has_notice=json.optInt("has_notice");
			String title=json.optString("title");
			int type=json.optInt("type");
			String image_url=json.optString("image_url");
			String content=json.optString("content");
			long start_time=json.optLong("start_time");
			long end_time=json.optLong("end_time");
			return new Notice(code, message, open_login, has_notice, title, type, image_url, content, start_time, end_time);
		}catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public boolean isCodeOk(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			String code = json.optString("code");
			if (!TextUtils.isEmpty(code) && code.equals("0")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			// A JSON parse error maps to the fixed code -100099 instead of wrapping the cause.
			throw sneakyThrow(new ValreLiaExceptionCode(-100099));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}

	}

	public static ProductInfo parseResult(String key, String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			String data = json.optString("data");
			String dataSign = json.optString("data_sign");
			// The data string must verify against data_sign with the given key; a mismatch fails
			// with -10011 before any product is built.
			if (!SignVerifier.verify(data, dataSign, key)) {
				throw new ValreLiaExceptionCode(-10011, "data_sign error", json);
			}
			ProductInfo product = new ProductInfo();
			product.setRetryCount(json.optInt("code"));
			product.setCurrency(json.optString("message"));
			product.setProductId(json.optString("next_page_token"));
			product.setDescription(json.optString("request_id"));
			// The verified data string itself is stored through setProductName.
			product.setProductName(data);
			return product;
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	/**
	 * Unlike the others, this declares its checked exception and lets non-JSON failures pass
	 * through unchanged.
	 */
	public static String parseKey(String result)
			throws ValreLiaExceptionCode {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			return json.optString("key");
		} catch (JSONException e) {
			throw new ValreLiaExceptionCode(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ValreLiaAuth() {
	}

	protected ValreLiaAuth(Parcel in) {
		this.uid = in.readString();
		this.accessKey = in.readString();
		this.expires = in.readString();
		this.longExpires = in.readString();
		this.uname = in.readString();
		this.avatar = in.readString();
		this.bigAvatar = in.readString();
		this.thirdAccessKey = in.readString();
		// Non-zero byte means true, matching the 1/0 written by writeToParcel.
		this.activated = in.readByte() != 0;
		this.rsa = in.readParcelable(RSAModel.class.getClassLoader());
		this.coupon = in.readParcelable(Coupon.class.getClassLoader());
		this.notice = in.readParcelable(Notice.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uid);
		dest.writeString(this.accessKey);
		dest.writeString(this.expires);
		dest.writeString(this.longExpires);
		dest.writeString(this.uname);
		dest.writeString(this.avatar);
		dest.writeString(this.bigAvatar);
		dest.writeString(this.thirdAccessKey);
		dest.writeByte(activated ? (byte) 1 : (byte) 0);
		// The three parcelables follow the strings and flag; the Parcel constructor reads them
		// back in this same order.
		dest.writeParcelable(this.rsa, flags);
		dest.writeParcelable(this.coupon, flags);
		dest.writeParcelable(this.notice, flags);
	}

	public void parseActivated(String msg) {
		try {
			// Marks the user activated only when the reply has code 0; any failure leaves the flag
			// as it was.
			JSONObject json = parseJson(msg);
			checkCode(json);
			activated = true;
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public void parseLogin(String msg, Context mContext) {
		try {
			JSONObject json = parseJson(msg);
			// uid, keys and expiry are written before the code is checked, so a rejected reply
			// still overwrites them and longExpires.
			uid = json.optString("uid");
			accessKey = json.optString("access_key");
			expires = computeExpires(json, mContext);
			int ret = json.optInt("code", -1);
			// Code 500001 is accepted without throwing but leaves the user not activated; code 0
			// activates; any other code throws.
			if (ret == 0
					|| ret == 500001) {
				activated = ret != 500001;
			} else {
				String message = json.optString("message", "invalid response");
				throw new ValreLiaExceptionCode(ret, message, json);
			}
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public String updateUid (Context mContext,String result){
		try{
			JSONObject json=parseJson(result);
			checkCode(json);
			// getString throws when uid is absent, which becomes a ValreLiaExceptionCode. The
			// stored user is only updated on success.
			String uid =json.getString("uid");
			LoginPreference preference=new LoginPreference(mContext);
			UserParcelable user=preference.getUser();
			user.uid=uid;
			new LoginPreference(mContext).saveUser(user);
			return uid;
		}catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}
	
	
	public void parseUserInfo(String msg) {
		try {
			JSONObject json = parseJson(msg);
			checkCode(json);
			uid = json.optString("uid");
			// A missing name falls back to the uid, missing faces fall back to the default avatar,
			// and a missing is_bind counts as activated.
			uname = json.optString("uname", uid);
			avatar = json.optString("face",
					AppInfo.DEFAULT_AVATAR_URL);
			bigAvatar = json.optString("s_face",
					AppInfo.DEFAULT_AVATAR_URL);
			thirdAccessKey = json.optString(
					"refresh_token", "");
			accessKey = json.optString("access_key");
			activated = json.optInt("is_bind", 1) == 1;
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public void parseRsaKeyStrict(String response) {
		try {
			JSONObject json = parseJson(response);
			checkCode(json);
			String rsakey = json.optString("rsa_key");
			// An empty key throws even though the code was 0, reusing the reply's code and
			// message.
			if (TextUtils.isEmpty(rsakey)) {
				int ret = json.optInt("code", -1);
				String message = json.optString("message", "invalid response");
				throw new ValreLiaExceptionCode(ret, message, json);
			}
			RSAModel model = new RSAModel();
			// Drops the PEM header and footer lines and surrounding whitespace, leaving only the
			// base64 body.
			rsakey = rsakey
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("-----END PUBLIC KEY-----", "").trim();
			model.key = rsakey;
			model.hash = json.optString("hash");
			model.timestamp = json.optInt("timestamp");
			rsa = model;
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	/**
	 * Unlike parseRsaKeyStrict, the code is not checked: any reply with a key is accepted. Without
	 * a key it fails, using E_CODE_PWD_TIMEOUT when no code is present.
	 */
	public void parseRsa(String response) {
		try {
			JSONObject json = parseJson(response);
			String rsakey = json.optString("rsa_key");
			if (TextUtils.isEmpty(rsakey)) {
				int ret = json.optInt(
						"code",
						ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT);
				String message = json.optString("message", "invalid response");
				throw new ValreLiaExceptionCode(ret, message, json);
			}
			RSAModel model = new RSAModel();
			rsakey = rsakey
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("-----END PUBLIC KEY-----", "").trim();
			model.key = rsakey;
			model.hash = json.optString("hash");
			model.timestamp = json.optInt("timestamp");
			rsa = model;
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public void parseAccessKey(String response, Context mContext) {
		try {
			JSONObject json = parseJson(response);
			checkCode(json);
			// A missing access key becomes "", not null.
			accessKey = json.optString("access_key", "");
			expires = computeExpires(json, mContext);
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	public void parseSession(String msg, Context mContext) {
		try {
			JSONObject json = parseJson(msg);
			// Same acceptance rules as parseLogin: 0 activates, 500001 passes without activation,
			// anything else throws after the fields are already set.
			this.uid = json.optString("uid");
			this.accessKey = json.optString("access_key");
			this.expires = computeExpires(json, mContext);
			int ret = json.optInt("code", -1);
			if (ret == 0
					|| ret == 500001) {
				this.activated = ret != 500001;
			} else {
				String message = json.optString("message", "invalid response");
				throw new ValreLiaExceptionCode(ret, message, json);
			}
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	/**
	 *
	 * @param jsonObject
	 * @return presentTime + (expires - presentTime) * 2 / 3
	 */
	public String computeExpires(JSONObject jsonObject, Context mContext) {
		long presentTime = HostConfig.currentTimeOffset();
		// A missing expires defaults to 30 days from now in milliseconds (2,592,000,000). The L on
		// the last factor makes the multiply run in long. A non-numeric value makes Long.valueOf
		// throw.
		String expires = jsonObject.optString("expires",
				(presentTime + 30 * 24 * 3600 * 1000L) + "");
		// Example: now 1,000,000 and expires 1,300,000 gives 1,000,000 + 300,000 × 2 / 3 =
		// 1,200,000. The raw expires is kept in longExpires.
		long thirdfifthtime = presentTime
				+ (Long.valueOf(expires) - presentTime) * 2 / 3;
		this.longExpires = expires;
		// A negative result is reported through CollectApi, but it is still returned.
		if (thirdfifthtime < 0) {
			CollectApi collectApi = new CollectApi(mContext);
			collectApi.reportCheck("1", System.currentTimeMillis() + "", expires,
					"", "expires_91001");
		}
		return String.valueOf(thirdfifthtime);
	}

	public void parseCountries(Context mContext,String result){
		try {
			JSONObject json=parseJson(result);
			checkCode(json);
			// countryList holds JSON text, not an object, so it is parsed a second time; any
			// missing entry field throws.
			String countryList=json.getString("countryList");
			JSONObject clist= new JSONObject(countryList);
			JSONArray list=clist.getJSONArray("list");
			List<ErrorInfo> countries=new ArrayList<>();
			for(int i=0;i<list.length();i++) {
				JSONObject object=list.getJSONObject(i);
				int id=object.getInt("id");
				String cname=object.getString("cname");
				int country_id=object.getInt("country_id");
				ErrorInfo country=new ErrorInfo(id,cname,country_id);
				countries.add(country);
			}
			// The shared cache is replaced only when at least one country parsed. An empty list
			// keeps the old cache, and a failure partway leaves it untouched.
			if(countries.size()>0){
				CountryCache.countries.clear();
				CountryCache.countries.addAll(countries);
			}
		} catch (JSONException e){
			throw sneakyThrow(new ValreLiaExceptionCode(e));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}
	
	public void mergeFrom(ValreLiaAuth token) {
		// Name and avatars reset to defaults first, so a null token or empty token fields leave
		// the defaults. Empty token keys or uid keep this object's current values.
		this.uname = AppInfo.PLACEHOLDER_TEXT;
		this.avatar = AppInfo.DEFAULT_AVATAR_URL;
		this.bigAvatar = AppInfo.DEFAULT_AVATAR_URL;
		if (token != null) {
			if (!TextUtils.isEmpty(token.uname)) {
				this.uname = token.uname;
			}
			if (!TextUtils.isEmpty(token.avatar)) {
				this.avatar = token.avatar;
			}
			if (!TextUtils.isEmpty(token.bigAvatar)) {
				this.bigAvatar = token.bigAvatar;
			}
			if (!TextUtils.isEmpty(token.accessKey)) {
				this.accessKey = token.accessKey;
			}
			if (!TextUtils.isEmpty(token.thirdAccessKey)) {
				this.thirdAccessKey = token.thirdAccessKey;
			}
			if (!TextUtils.isEmpty(token.uid)) {
				this.uid = token.uid;
			}
		}
	}

	public static final Creator<ValreLiaAuth> CREATOR = new Creator<ValreLiaAuth>() {
		@Override
		public ValreLiaAuth createFromParcel(Parcel source) {
			return new ValreLiaAuth(source);
		}

		@Override
		public ValreLiaAuth[] newArray(int size) {
			return new ValreLiaAuth[size];
		}
	};

	@Override
	public String toString() {
		return "ValreLiaAuth [mMid=" + uid + ", mAccessKey="
				+ accessKey + ", mExpires=" + expires + ", mUName="
				+ uname + ", mAvatar=" + avatar
				+ ", mBig_Avatar=" + bigAvatar + ", third_accessKey="
				+ thirdAccessKey + ", mActivate=" + activated
				+ ", mRsa=" + rsa + ", mCoupon=" + coupon
				+ ", mNotice=" + notice + "]";
	}

	public boolean isCheckPassed(String result) {
		try {
			JSONObject json = parseJson(result);
			checkCode(json);
			String code = json.optString("check_result");
			// Passes only when check_result is "0"; code 0 alone is not enough.
			if (!TextUtils.isEmpty(code) && code.equals("0")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			throw sneakyThrow(new ValreLiaExceptionCode(-100099));
		} catch (Throwable x) {
			throw sneakyThrow(x);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, so the compiler does not require a
		// throws clause. The method never returns; the "throw sneakyThrow(x)" form only satisfies
		// the compiler's return-path check.
		throw (T) thrown;
	}
}
