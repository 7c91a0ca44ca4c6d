// Stand-in for AdMob's AdView (com.google.android.gms.ads): no ad service is reached; a requested
// banner shows as a plain placeholder of the ad size, and the request goes to the Android log.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd test devices " + request.testDevices + " extras " + request.networkExtras);
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.GRAY);
        // Nothing checks that setAdSize ran first, while AdMob's loadAd throws
        // IllegalStateException if the ad size or ad unit ID is unset.
        addView(banner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(getContext())));
    }
}
