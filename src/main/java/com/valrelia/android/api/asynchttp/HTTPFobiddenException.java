/*
 * Makes a 403 answer a ValreLiaExceptionCode with code 403, so handlers can catch it before the
 * base type.
 */
package com.valrelia.android.api.asynchttp;

import com.valrelia.android.api.ValreLiaExceptionCode;

/**
 * Thrown by HttpManager when the server answers HTTP 403.
 */
public class HTTPFobiddenException extends ValreLiaExceptionCode {

	private static final long serialVersionUID = 1L;

	public HTTPFobiddenException(String msg) {
		super(403, msg);
	}
}
