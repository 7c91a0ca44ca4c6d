// Stand-in for AdMob's AdRequest (com.google.android.gms.ads): holds what the app asks for.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    /**
     * Only package-visible fields hold these here, while the public AdRequest reads them back
     * through getters such as getNetworkExtrasBundle(Class).
     */
    final List<String> testDevices;
    final Bundle networkExtras;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        networkExtras = builder.networkExtras;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Bundle networkExtras = new Bundle();

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.putBundle(adapter.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
