/*
 * Wraps the billing service's binder calls for one-time products. startSetup binds and, once the
 * service reports support, stores it in mService. queryInventoryAsync and consumeAsync then run
 * their calls on one daemon thread and post results through onMain. launchPurchaseFlow calls the
 * service on the caller's thread and leaves the final result to handleActivityResult, sharing
 * mPurchaseRequestCode and mPurchaseListener with it. A disconnect clears mService, and new calls
 * then throw until the service reconnects.
 */
package com.pelrofen.pelrofen.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one-time ("inapp") products.
 * Call startSetup first; the other calls throw IllegalStateException until set-up has succeeded.
 * Every listener is called on the main thread. The *Async methods make their service calls on a
 * background thread of this helper.
 */
public class IabHelper {
    // Response codes of the billing service.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Errors of this helper, negative so they never clash with the service's codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * The only product type this helper asks for, in every service call.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Keys of the bundles and intent extras exchanged with the service; they must match the
     * service's names exactly.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        /** The inventory is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
    public interface OnIabPurchaseFinishedListener {
        /** The purchase is null when the result is a failure; its signature is not checked here. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    final Context mContext;
    final String mBase64Key;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on first use by background, under its lock.
     */
    ExecutorService mExecutor;
    /**
     * Set by the first startSetup and never cleared, which is what makes a second call throw.
     */
    ServiceConnection mConnection;
    /** Set once set-up has succeeded; null before and after the service disconnects. */
    volatile IInAppBillingService mService;
    // The purchase flow waiting for its activity result.
    int mPurchaseRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is the app's base64 X.509 RSA public key; it is handed to every Purchase for
     * Purchase.verifySignature().
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the binding doesn't hold on to an activity passed
        // in; ctx itself is the fallback when there is none.
        Context app = ctx.getApplicationContext();
        mContext = (app != null) ? app : ctx;
        mBase64Key = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app products. The listener is
     * called on the main thread once the service has connected (or at once, posted, if it cannot
     * be bound).
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // mConnection stays set even when the bind below fails, so each helper goes through
        // startSetup at most once and a retry needs a new helper.
        if (mConnection != null) throw new IllegalStateException("IAB helper is already set up.");
        mConnection = new ServiceConnection() {
            // This flag belongs to the connection object, so it lasts across reconnects and stops
            // later onServiceConnected calls from reporting again.
            boolean mReported;
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                IabResult result;
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service connected without a usable interface.");
                } else {
                    try {
                        // Support for API version 3 and in-app products is checked before mService
                        // is set, so checkSetupDone keeps throwing when the answer is anything but
                        // 0.
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            mService = service;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "In-app billing v3 is not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup: " + e);
                    }
                }
                // A reconnect after a disconnect only restores the service; set-up is reported once.
                if (!mReported) {
                    mReported = true;
                    deliver(listener, result);
                }
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                // Calls already holding the service object keep using it and may fail with
                // RemoteException; new calls throw IllegalStateException until a reconnect sets
                // mService again.
                mService = null;
            }
        };
        // The platform refuses implicit service intents, so the store's package is set, and the
        // bind goes only to that package.
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // When bindService returns false no callback will come, so the failure is reported here.
        if (!bound) {
            deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads every owned in-app purchase (following continuation tokens) into an Inventory.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // checkSetupDone runs on the caller's thread, so an unset helper throws there; the task
        // keeps this service object even if mService is cleared meanwhile.
        IInAppBillingService service = checkSetupDone();
        background(() -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            String continuation = null;
            try {
                // Each page is one getPurchases call, and a page's continuation token asks for the
                // next; a null or empty token ends the loop. A failed page also ends it, and
                // purchases already collected are dropped because inv is null on failure.
                do {
                    Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
                    int response = responseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                        break;
                    }
                    ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                    // Data and signatures are paired by index, so lists of different lengths count
                    // as a bad response.
                    if (data == null || signatures == null || data.size() != signatures.size()
                            || !owned.containsKey(INAPP_PURCHASE_ITEM_LIST)) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() is incomplete.");
                        break;
                    }
                    for (int i = 0; i < data.size(); i++) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i), mBase64Key));
                    }
                    continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
                } while (continuation != null && !continuation.isEmpty());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory: " + e);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory: " + e);
            }
            // Final copies for the lambda, which can't capture the reassigned result.
            IabResult r = result;
            Inventory inv = result.isSuccess() ? inventory : null;
            onMain(() -> listener.onQueryInventoryFinished(r, inv));
        });
    }

    /**
     * Consumes the purchase by its token, so its product can be bought again.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IInAppBillingService service = checkSetupDone();
        background(() -> {
            IabResult result;
            String token = purchase.getToken();
            // Without a token there is nothing to consume, so the service is not called.
            if (token == null || token.isEmpty()) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase);
            } else {
                try {
                    // The service's response code is passed on as it is, including failures other
                    // than 0.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
            }
            IabResult r = result;
            onMain(() -> listener.onConsumeFinished(purchase, r));
        });
    }

    /**
     * Asks the service for the buy intent of the SKU and starts it from the activity for a result
     * with the request code; the activity must pass its results to handleActivityResult. Failures
     * before the buy screen starts go to the listener straight away (on the main thread).
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Unlike the *Async methods, this calls getBuyIntent on the caller's thread.
        IInAppBillingService service = checkSetupDone();
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buy);
            // A null bundle gives a bad-response code from responseCode and a null intent here, so
            // it fails at the first test below.
            PendingIntent pending = (buy == null) ? null : (PendingIntent) buy.getParcelable(BUY_INTENT);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku);
            } else if (pending == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for item " + sku);
            } else {
                // These are stored before the buy screen starts so handleActivityResult can match
                // the returned request code; a new flow replaces any earlier pending listener.
                mPurchaseRequestCode = requestCode;
                mPurchaseListener = listener;
                // The fill-in intent is empty, and the flag mask, flag values and extra flags are
                // all 0.
                act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow: " + e);
        }
        // After any failure no flow is pending, so a late activity result is ignored.
        mPurchaseListener = null;
        IabResult r = failure;
        onMain(() -> listener.onIabPurchaseFinished(r, null));
    }

    /**
     * Returns false unless the request code is that of the pending purchase flow; otherwise reads
     * the purchase from the result, calls the flow's listener (on this, the main, thread) and
     * returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A foreign request code, or no pending flow, leaves the result to the activity's own
        // handling.
        if (listener == null || requestCode != mPurchaseRequestCode) return false;
        // The listener is cleared before it runs, so the same result delivered twice is handled
        // only once.
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        Bundle extras = (data == null) ? null : data.getExtras();
        // Missing extras are taken as response 0, so the result code alone decides.
        int response = (extras == null) ? BILLING_RESPONSE_RESULT_OK : responseCode(extras);
        // The checks run from outer to inner: a cancelled screen wins over any response code, and
        // a result code other than OK or CANCELED is a bad response. Example: RESULT_OK with
        // RESPONSE_CODE 7 reports 7.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled (response " + response + ").");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String json = (data == null) ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = (data == null) ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (json == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase result without purchase data or signature.");
            } else {
                try {
                    // A JSON parsing error becomes a bad response with a null purchase.
                    purchase = new Purchase(ITEM_TYPE_INAPP, json, signature, mBase64Key);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data: " + e);
                }
            }
        }
        // Called directly, since activity results arrive on the main thread.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    IInAppBillingService checkSetupDone() {
        // The volatile field is read once, so the null test and the returned value agree even if a
        // disconnect clears it in between.
        IInAppBillingService service = mService;
        if (service == null) throw new IllegalStateException("IAB helper is not set up.");
        return service;
    }

    /** The service leaves RESPONSE_CODE out when all is well; it may be an Integer or a Long. */
    @SuppressWarnings("deprecation")
    static int responseCode(Bundle b) {
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Any other type, such as a string, counts as a bad response; a Long is narrowed with
        // intValue.
        return (o instanceof Number) ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * synchronized, so two threads calling at once can't create two executors; the single thread
     * runs tasks one at a time in submission order, and as a daemon it doesn't block the JVM from
     * exiting.
     */
    synchronized void background(Runnable task) {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "IabHelper");
                t.setDaemon(true);
                return t;
            });
        }
        mExecutor.execute(task);
    }

    /** Runs the task now when on the main thread, else posts it to the main looper. */
    void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mMainHandler.post(task);
    }

    /**
     * Routes the setup callback through onMain, so it never runs on a binder or background thread.
     */
    void deliver(OnIabSetupFinishedListener listener, IabResult result) {
        onMain(() -> listener.onIabSetupFinished(result));
    }
}
