/*
 * Provides a static purchaseQueried flag and entry points for subscribing, purchasing, restoring
 * and querying, each with an empty body, so every call returns without effect.
 */
package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Context;

public class Billing {

    public Billing(Context context) {
    }
    public static boolean purchaseQueried;

    public static void manageSubscription() {
    }

    public void restore() {
    }

    public void purchase(Activity activity) {
    }

    public void openSubscribe() {
    }

    public void queryPurchase() {
    }

}
