/*
 * Reads a product listing's JSON and keeps only its product ID.
 */
package com.pelrofen.pelrofen.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as Google Play describes it in JSON; only its product ID is read.
 */
public class SkuDetails {
    String mSku;

    public SkuDetails(String json) throws JSONException {
        // getString throws JSONException when productId is absent, so every instance has a SKU.
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() { return mSku; }
}
