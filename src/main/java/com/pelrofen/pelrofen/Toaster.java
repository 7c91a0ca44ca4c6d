/*
 * show wraps the text in a Message for one static Handler bound to the main looper. That Handler's
 * callback is a Toaster instance, which builds a long toast with the app instance as Context and
 * logs anything the toast throws.
 */
package com.pelrofen.pelrofen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Posts toasts to the main looper so show can be called from any thread.
 */
public final class Toaster implements Handler.Callback {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper(), new Toaster());

    private static Context getContext() {
        return PelroFenApp.instance;
    }

    private Toaster() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Null text is not handled here, and false is returned to the Handler.
        if (msg.obj == null) return false;

        try {
            Toast.makeText(getContext(), (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            PelroFenApp.logError("ABC1", "ABC1: Toaster ERROR: " + t.getMessage(), t);
        }

        return true;
    }

    private static void post(CharSequence text, int id) {
        Message.obtain(HANDLER, id, text).sendToTarget();
    }

    public static void show(CharSequence charSequence) {
        post(charSequence, 0);
    }
}
