/*
 * Turns every received broadcast, whatever its intent holds, into one onPurchasesUpdated call on
 * the listener given at construction; with a null listener it does nothing.
 */
package com.pelrofen.pelrofen.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver
{
    public interface PurchaseListener
    {
        void onPurchasesUpdated();
    }

    private final PurchaseListener listener;

    public PurchaseReceiver(final PurchaseListener listener)
    {
        this.listener = listener;
    }

    @Override public void onReceive(final Context context, final Intent intent)
    {
        if (listener != null)
        {
            listener.onPurchasesUpdated();
        }
    }
}
