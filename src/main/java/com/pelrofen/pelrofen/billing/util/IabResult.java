/*
 * Holds a billing call's response code and message; success is decided only by comparing the code
 * with IabHelper.BILLING_RESPONSE_RESULT_OK.
 */
package com.pelrofen.pelrofen.billing.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; positive codes come
 * from Google Play, negative ones from IabHelper itself) and a message that is never null.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null message becomes "response " plus the code, so response 6 with no message reads
        // "response 6".
        mMessage = (message == null) ? "response " + response : message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
