// Stand-in for the store's billing service: it answers unpaid; only a test may set it to paid.
package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;

public class Billing {
    static boolean paid = false;

    public static boolean isPurchased(Context context) {
        return paid;
    }

    public static boolean purchase(Activity activity) {
        return paid;
    }
}
