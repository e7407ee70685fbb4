// Stand-in for the payment service the VIP centre buys through (no payment SDK or account is
// available): nothing is charged, and every payment is answered as not paid, on the main thread.
package com.lornerel.standin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class BillingService {
    private BillingService() {
    }

    public interface PayCallback {
        /** paid: whether the goods were paid for; message: a line the user may be shown. */
        void onResult(boolean paid, String message);
    }

    /** Pays for the goods on behalf of the referer; always answers unpaid. */
    public static void pay(Activity activity, Object goods, String referer, PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(false, "支付未完成"));
    }
}
