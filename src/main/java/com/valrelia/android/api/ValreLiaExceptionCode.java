/*
 * Unchecked exception carrying an SDK error code, optional server JSON and a message. When no
 * message is given, it is looked up from string resources. The lookup gives resource text only
 * once appContext is set and, for the generic text, init() has run; before that the fallback
 * "Error (code)" is used.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.ErrorCodeMap;
import com.valrelia.android.utils.ResourceIds;

import org.json.JSONObject;

/**
 * SDK error with a numeric code: server answer codes (the "code" field) or local codes such as
 * -10001/-10002 (bad/empty JSON), -10011 (data_sign mismatch), -100099 (JSON parse error).
 * -1 means "keep getMessage()": callers do not map it through getErrorMessage.
 */
public class ValreLiaExceptionCode extends RuntimeException {

	private static final long serialVersionUID = 1L;

	// The RSA key/hash used for the password has expired; the answer carries a new one
	public static final int E_CODE_PWD_TIMEOUT = -658;
	// The tourist account is already bound
	public static final int E_TOURIST_HAS_BEAN_BINDED = -2101;
	// The Calravik (Apple) account is already bound
	public static final int E_CALRAVIK_HAS_BEAN_BINDED = -2102;

	// Application context, kept by SdkInitializer.init (which runs before init())
	static Context appContext;
	private static String defaultMessage;

	public int mCode;
	public JSONObject mJson;

	/**
	 * The message is resolved here at construction, so texts loaded later do not change an
	 * exception already made.
	 */
	public ValreLiaExceptionCode(int code) {
		this(code, getErrorMessage(code));
	}

	public ValreLiaExceptionCode(int code, String msg) {
		super(msg);
		this.mCode = code;
	}

	public ValreLiaExceptionCode(int code, String msg, JSONObject json) {
		this(code, msg);
		this.mJson = json;
	}

	/**
	 * Wraps any throwable with code -1 and the cause's own message.
	 */
	public ValreLiaExceptionCode(Throwable cause) {
		super(cause.getMessage(), cause);
		this.mCode = -1;
	}

	/**
	 * Loads the generic error text; the code to text table is ErrorCodeMap (error_NNNN strings).
	 * Called once after ResourceIds.init and SdkInitializer.init.
	 */
	public static void init() {
		// A zero resource id leaves defaultMessage null, so getErrorMessage keeps using "Error".
		if (appContext != null && ResourceIds.StringIds.default_error != 0) {
			defaultMessage = appContext.getString(ResourceIds.StringIds.default_error);
		}
	}

	/**
	 * The error_NNNN text for codes listed in ErrorCodeMap, else the generic error text with the code.
	 */
	public static String getErrorMessage(int code) {
		// ErrorCodeMap is keyed by the decimal text of the code, e.g. "-658".
		Integer resId = ErrorCodeMap.getResId(String.valueOf(code));
		if (appContext != null && resId != null && resId != 0) {
			return appContext.getString(resId);
		}
		// Example: code -10001 with no mapped text and no generic text loaded gives "Error
		// (-10001)".
		return (defaultMessage != null ? defaultMessage : "Error") + " (" + code + ")";
	}
}
