// Stand-in for the phone framework's IFAA manager factory (org.ifaa.android.manager): hands out this phone's manager for fingerprint (auth type 1).
package org.ifaa.android.manager;

import android.content.Context;

public class IFAAManagerFactory {

    public static IFAAManager getIFAAManager(Context context, int authType) {
        if (authType != 1) {
            return null;
        }
        return new PhoneIFAAManager(context.getApplicationContext());
    }
}
