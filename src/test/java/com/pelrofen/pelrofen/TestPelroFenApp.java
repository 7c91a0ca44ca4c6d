package com.pelrofen.pelrofen;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's part, for every Robolectric run: Robolectric uses this in place of PelroFenApp because
 * its name is "Test" + PelroFenApp.
 */
public class TestPelroFenApp extends PelroFenApp {
    @Override
    public void onCreate() {
        // Google Play's billing service, bound the way the device would bind it: its stand-in.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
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
