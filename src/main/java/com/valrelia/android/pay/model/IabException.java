/*
 * Carries a billing response code along with the message; getResponse reads it back.
 */
package com.valrelia.android.pay.model;

/**
 * A billing call failed; response is the billing response code.
 */
public class IabException extends Exception {
	private int mResponse;

	public IabException(int response, String message) {
		super(message);
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}
}
