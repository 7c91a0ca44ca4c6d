/*
 * Application class for tests. It clears the static caches and singletons that a previous test
 * left in the shared JVM and registers BillingServiceStandIn as the bound billing service. It then
 * runs PelroFenApp's own startup and initialises Fresco again with native code disabled.
 */
package com.pelrofen.pelrofen;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The host's part, for every Robolectric run: Robolectric uses this in place of PelroFenApp because
 * its name is "Test" + PelroFenApp.
 */
public class TestPelroFenApp extends PelroFenApp {
    @Override
    public void onCreate() {
        // Robolectric runs every test in one JVM: a new Application here is a new process on
        // Android, which starts without the statics an earlier one left.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PrefsCache.class, "cache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DeckDatabaseHelper.class, "playerCache")).clear();
        // BillingManager's helper and EventBus's default instance are set to null, so no object
        // from a previous test, subscribers included, is reused.
        ReflectionHelpers.setStaticField(com.pelrofen.pelrofen.billing.BillingManager.class, "helper", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        BillingServiceStandIn.clearOwnedPurchases();
        // Google Play's billing service, bound the way the device would bind it: its stand-in.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // From now on, binding this intent yields the binder of a BillingServiceStandIn set up
        // through Robolectric, under a component in the Play Store's package.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
        // SoLoader.init fails under Robolectric (no nativeLibraryDir); test mode skips it.
        SoLoader.setInTestMode();
        super.onCreate();
        // Fresco's native code is built for Android: the Java-heap memory chunks stand in for it.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
    }
}
