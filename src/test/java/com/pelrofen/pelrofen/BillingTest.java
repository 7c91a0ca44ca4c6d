/*
 * Exercises billing against BillingServiceStandIn in three ways: a purchase from the About dialog
 * that the store cancels, an owned purchase whose signature fails, and Purchase's signature check
 * with a freshly made key pair. The Robolectric tests first wait for start-up and for a
 * PurchaseReceiver to be registered, which shows billing set-up has run.
 */
package com.pelrofen.pelrofen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.pelrofen.deckbanditapp.R;
import com.pelrofen.pelrofen.billing.BillingManager;
import com.pelrofen.pelrofen.billing.util.Purchase;
import com.pelrofen.pelrofen.billing.util.PurchaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
    /**
     * Purchase JSON for the support1 product; its exact text is what the signature test signs and
     * what the owned purchase carries.
     */
    private static final String SUPPORT = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelrofen.deckbanditapp\","
            + "\"productId\":\"support1\",\"purchaseTime\":1797000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";

    private static boolean setUp() throws Exception {
        Host.started();
        // Checks the registered receivers on each pass; returns false if no PurchaseReceiver
        // appears within ten seconds, and the tests assert on that result.
        return Host.runUntil(() -> {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.getBroadcastReceiver() instanceof PurchaseReceiver) return true;
            }
            return false;
        }, 10000);
    }

    @Test
    public void supportPurchaseFromAboutEndsUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(setUp());
        Host.runFor(300);
        // Nothing has been bought yet, so no iap.support1 entry may exist before the flow starts.
        assertNull(PelroFenApp.getString("iap.support1", null));

        new AboutDialogFragment().show(((MainActivity) activity).getSupportFragmentManager(), "about");
        Host.runFor(100);
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.support).performClick();
        // Clicking support must have started the store's purchase intent sender; 7123 is the
        // request code the result is routed back with.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        assertEquals(7123, requestCode);
        // the store's purchase screen answers: cancelled
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, BillingServiceStandIn.cancelledPurchaseResult());
        Host.runFor(300);
        assertEquals(0, PelroFenApp.getInt("support.index", 0));
    }

    @Test
    public void ownedPurchaseWithoutAValidSignatureIsNeitherSavedNorConsumed() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(setUp());
        // This signature does not verify under the app's license key, so the app must reject the
        // purchase.
        BillingServiceStandIn.addOwnedPurchase(SUPPORT, "c2lnbmF0dXJl");
        // The purchases-updated broadcast prompts the app to read the owned purchases in this
        // test.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.runFor(1500);
        assertNull(PelroFenApp.getString("iap.support1", null));
        assertEquals(0, PelroFenApp.getInt("support.index", 0));
        // Binding the service directly shows the purchase is still owned, so it was never
        // consumed; the call uses API version 3, the inapp type and no continuation token.
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(BillingServiceStandIn.class).onBind(null));
        assertEquals(1, store.getPurchases(3, "com.pelrofen.deckbanditapp", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void signatureIsCheckedWithTheGivenKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(SUPPORT.getBytes("UTF-8"));
        // Output encoded with NO_WRAP still decodes under Purchase's Base64.DEFAULT decoding.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(new Purchase("inapp", SUPPORT, signature, key).verifySignature());
        // The same signature must fail over JSON with another token, and also under the app's own
        // license key, which did not make it.
        assertFalse(new Purchase("inapp", SUPPORT.replace("token-1", "token-2"), signature, key).verifySignature());
        assertFalse(new Purchase("inapp", SUPPORT, signature, BillingManager.getLicenseKey()).verifySignature());
    }
}
