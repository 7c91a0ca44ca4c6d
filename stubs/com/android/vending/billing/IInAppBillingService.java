// Stand-in for Google Play's in-app billing AIDL interface (com.android.vending.billing.IInAppBillingService,
// API version 3), written as plain Java with only the methods the app calls. Its Stub works in-process
// only: asInterface returns the binder's local interface and null for any remote binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = (obj == null) ? null : obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where the AIDL-generated Stub wraps it in a proxy.
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override public IBinder asBinder() { return this; }
    }
}
