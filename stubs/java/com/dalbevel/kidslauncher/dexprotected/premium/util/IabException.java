// Stand-in for the in-app billing helper classes (Google Play billing through the Play Store app), which
// cannot be had here. It answers unpaid: setup succeeds, nothing is owned, a purchase never completes.
package com.dalbevel.kidslauncher.dexprotected.premium.util;

/**
 * A failed billing operation, carrying its IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
