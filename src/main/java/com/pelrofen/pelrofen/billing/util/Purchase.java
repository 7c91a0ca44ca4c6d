/*
 * Parses the purchase JSON into fields when constructed, and checks on request the signature
 * Google Play sent against the app's base64 public key. The raw JSON is kept unchanged because the
 * signature covers exactly those bytes; the parsed fields only feed the getters and toString.
 */
package com.pelrofen.pelrofen.billing.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One purchase as Google Play reports it: the purchase JSON, its signature, the item type and the
 * app's base64 public key that the signature is checked against.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mBase64Key;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;

    /**
     * Throws JSONException when the purchase JSON cannot be parsed.
     */
    public Purchase(String itemType, String json, String signature, String base64Key) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        mBase64Key = base64Key;
        // Only the parse itself can throw; optString, optLong and optInt give "", 0 and 0 for a
        // missing key, so an object without productId still builds, with an empty SKU.
        JSONObject o = new JSONObject(json);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getToken() { return mToken; }

    /**
     * True only if the signature is a valid SHA1withRSA signature of the original JSON under the
     * app's key (an X.509 RSA public key in base64). Any failure (no or bad key, empty or bad
     * signature) gives false.
     */
    public boolean verifySignature() {
        // A missing or empty key or signature fails before any key or signature work is attempted.
        if (mBase64Key == null || mBase64Key.isEmpty() || mSignature == null || mSignature.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64Key, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed data is the JSON text as received, in UTF-8; changing even the token, as
            // BillingTest does, breaks the match.
            sig.update(mOriginalJson.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(mSignature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override public String toString() {
        return "Purchase(" + mItemType + " " + mSku + ", order " + mOrderId + ", package " + mPackageName
                + ", time " + mPurchaseTime + ", state " + mPurchaseState + ", payload " + mDeveloperPayload + ")";
    }
}
