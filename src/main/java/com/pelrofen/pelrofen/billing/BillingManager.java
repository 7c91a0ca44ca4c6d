/*
 * Handles in-app purchases of the "support1" product through one shared static IabHelper.
 * initialize builds the helper once. When setup succeeds, it registers a receiver for
 * purchase-update broadcasts and queries the inventory. buy starts a purchase flow whose result
 * comes back through handleActivityResult. Both the inventory query and a finished purchase store
 * a verified token in app preferences and consume the support purchase, and each consume callback
 * raises the "support.index" counter by one.
 */
package com.pelrofen.pelrofen.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.pelrofen.pelrofen.PelroFenApp;
import com.pelrofen.pelrofen.billing.util.IabHelper;
import com.pelrofen.pelrofen.billing.util.IabResult;
import com.pelrofen.pelrofen.billing.util.Inventory;
import com.pelrofen.pelrofen.billing.util.Purchase;
import com.pelrofen.pelrofen.billing.util.PurchaseReceiver;

public class BillingManager
{
    /**
     * Runs after each inventory query, both at setup and on each purchase-update broadcast, so an
     * owned but unconsumed support purchase is saved and consumed at those points.
     */
    private static final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override public void onQueryInventoryFinished (IabResult result, Inventory inventory)
        {
            if (helper == null)
            {
                return;
            }

            if (result.isFailure())
            {
                return;
            }

            // Save any support packs we have.
            try
            {
                // Any exception from saving is swallowed so the consume step below still runs.
                savePurchase(inventory.getPurchase("support1"));
            }
            catch (Exception ex)
            {}

            Purchase premium = inventory.getPurchase("support1");
            // A null purchase means the inventory holds no "support1" purchase, so nothing is
            // consumed.
            if ((premium != null) && verifyPurchase(premium))
            {
                try
                {
                    helper.consumeAsync(premium, consumeListener);
                }
                catch (Exception e)
                {
                    PelroFenApp.logError("ABC1", "ABC1: LM: IAP: consume FAILED: " + e.getMessage(), e);
                }
            }
        }
    };
    /**
     * Receives the outcome of a flow started by buy; failed or unverified results leave
     * preferences and the counter untouched.
     */
    private static final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override public void onIabPurchaseFinished (IabResult result, Purchase purchase)
        {
            if (helper == null)
            {
                return;
            }

            if (result.isFailure())
            {
                return;
            }

            if (!verifyPurchase(purchase))
            {
                return;
            }

            savePurchase(purchase);

            // Only the support product is consumed; other products are saved under their own key
            // but never consumed here.
            if (purchase.getSku().equals("support1"))
            {
                try
                {
                    helper.consumeAsync(purchase, consumeListener);
                }
                catch (Exception e)
                {
                    PelroFenApp.logError("ABC1", "ABC1: LM: IAP: Consume Error ...", e);
                    return;
                }
            }
        }
    };
    private static final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override public void onConsumeFinished (Purchase purchase, IabResult result)
        {
            // The result argument is not read, so the counter advances on every consume callback;
            // the update is handed to PelroFenApp.execute.
            PelroFenApp.execute(incrementSupportIndex);
        }
    };
    private static Runnable incrementSupportIndex = new Runnable()
    {
        @Override public void run()
        {
            try
            {
                // With no stored value this reads 0 and writes 1; a stored 4 becomes 5.
                PelroFenApp.putInt("support.index", PelroFenApp.getInt("support.index", 0) + 1);
            }
            catch (Exception e)
            {
                PelroFenApp.logError("ABC1", "ABC1: LM: IAP: setSupportIndex FAILED: " + e.getMessage(), e);
            }
        }
    };
    /**
     * Null until initialize; this class never resets it, so once set every later call shares the
     * same instance.
     */
    private static IabHelper helper;
    private static PurchaseReceiver purchaseReceiver;
    private static final PurchaseReceiver.PurchaseListener inventoryRefreshListener =
            new PurchaseReceiver.PurchaseListener()
            {
                @Override public void onPurchasesUpdated()
                {
                    try
                    {
                        // helper is non-null here because this listener is used only by the
                        // receiver, which is created after helper is assigned.
                        helper.queryInventoryAsync(inventoryListener);
                    }
                    catch (Exception e)
                    {
                        PelroFenApp.logError("ABC1",
                                "ABC1: LM: IAP: Error querying inventory: " + e.getMessage(), e);
                    }
                }
            };

    public static String getLicenseKey()
    {
        StringBuffer s = new StringBuffer();
        // The key is stored reversed.
        s.append("YOUR_REVERSED_BASE64_LICENSE_KEY");
        // Reversing the appended text puts the key back in its usable order.
        return s.reverse().toString();
    }

    public static void initialize()
    {
        // Calls after the first do nothing, so setup and receiver registration happen at most
        // once.
        if (helper == null)
        {
            helper = new IabHelper(PelroFenApp.instance, getLicenseKey());
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override public void onIabSetupFinished (IabResult result)
                {
                    // Because helper stays set after a failed setup, later initialize calls do not
                    // retry it and no receiver is registered.
                    if (!result.isSuccess())
                    {
                        Crashlytics.logException(new Exception("LM: IAP: Problem setting up IAP! " + result));
                        return;
                    }

                    if (helper == null)
                    {
                        return;
                    }

                    purchaseReceiver = new PurchaseReceiver(inventoryRefreshListener);
                    // Broadcasts with this action trigger a fresh inventory query through
                    // inventoryRefreshListener.
                    final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    PelroFenApp.instance.registerReceiver(purchaseReceiver, filter);

                    try
                    {
                        helper.queryInventoryAsync(inventoryListener);
                    }
                    catch (Exception e)
                    {
                        PelroFenApp.logError("ABC1",
                                "ABC1: LM: IAP: Error querying inventory: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    public static void buy(Activity activity, String productId)
    {
        try
        {
            // If initialize has not run, helper is null; the call then throws, and the exception
            // is caught and logged below.
            helper.launchPurchaseFlow(activity, productId, 7123, purchaseListener, "");
        }
        catch (Exception e)
        {
            PelroFenApp.logError("ABC1", "ABC1: LM: IAP: Error buying: " + e.getMessage(), e);
        }
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false before initialize; otherwise the answer comes from the helper.
        return (helper != null) && helper.handleActivityResult(requestCode, resultCode, data);
    }

    // Only purchases whose signature checks out are accepted.
    private static boolean verifyPurchase(Purchase purchase)
    {
        return purchase.verifySignature();
    }

    private static void savePurchase(Purchase purchase)
    {
        if (purchase == null)
        {
            return;
        }

        // For "support1" the token is stored under the key "iap.support1".
        final String sku = purchase.getSku();
        if (TextUtils.isEmpty(sku))
        {
            return;
        }

        // Only purchases in state 0 are saved.
        if (purchase.getPurchaseState() != 0)
        {
            return;
        }

        // The signature is checked here as well because the inventory path calls savePurchase
        // before any verification.
        if (verifyPurchase(purchase))
        {
            PelroFenApp.putString("iap." + sku, purchase.getToken());
        }
    }
}
