// Stand-in for the in-app billing helper classes (Google Play billing through the Play Store app), which
// cannot be had here. It answers unpaid: setup succeeds, nothing is owned, a purchase never completes.
package com.dalbevel.kidslauncher.dexprotected.premium.util;

/**
 * The outcome of a billing operation: a response code (0 = OK) and a message.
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
