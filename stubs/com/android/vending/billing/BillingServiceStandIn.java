// Stand-in for Google Play's in-app billing service (the Play Store's InAppBillingService, API
// version 3). It answers unpaid: billing is supported, nothing is owned, and a purchase gets a buy
// intent whose screen answers "user cancelled" (Activity.RESULT_CANCELED with cancelledPurchaseResult()).
// Only a test's own addOwnedPurchase call gives it an owned purchase; consumePurchase removes one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {
    public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_NOT_OWNED = 8;
    /** The action of the buy intent's (absent) purchase screen. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /** Owned purchases by token: {json, signature, productId}. Shared by all instances. */
    static final Map<String, String[]> owned = new LinkedHashMap<>();

    /** Gives the service an owned in-app purchase; its token is the JSON's purchaseToken. */
    public static synchronized void addOwnedPurchase(String json, String signature) {
        try {
            JSONObject o = new JSONObject(json);
            owned.put(o.getString("purchaseToken"), new String[] { json, signature, o.optString("productId") });
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchase JSON without purchaseToken: " + json, e);
        }
    }

    public static synchronized void clearOwnedPurchases() {
        owned.clear();
    }

    /** The result data the purchase screen gives with Activity.RESULT_CANCELED: user cancelled. */
    public static Intent cancelledPurchaseResult() {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only API version 3 with type "inapp" gives RESULT_OK, and every other pair gets
            // RESULT_BILLING_UNAVAILABLE, while Play can also answer RESULT_OK for "subs".
            return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending").putExtra("sku", sku);
            Bundle b = new Bundle();
            // This is RESULT_OK even for a sku already in owned, where Play answers 7 (item
            // already owned); type and payload are ignored.
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        // This lists every owned purchase whatever the type, ignores continuationToken and never
        // sets INAPP_CONTINUATION_TOKEN, where Play filters by type and pages long lists.
        @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (BillingServiceStandIn.class) {
                for (String[] p : owned.values()) {
                    skus.add(p[2]);
                    data.add(p[0]);
                    signatures.add(p[1]);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingServiceStandIn.class) {
                return (owned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }
}
