// Stand-in for the Google Play in-app billing (v3) helper class IabResult (the store is not served here).
package com.dorlenex.tracker.billing.utils;

/**
 * The outcome of a billing operation: a response code (IabHelper.BILLING_RESPONSE_* or
 * IabHelper.IABHELPER_*) and a message.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
