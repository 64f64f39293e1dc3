// Stand-in for the phone framework's IFAA manager (org.ifaa.android.manager): the biometric types the phone supports, its enroll screen, its model and the command channel to its trusted app.
package org.ifaa.android.manager;

import android.content.Context;

public abstract class IFAAManager {

    /** Bit 0x01 fingerprint, 0x02 iris, 0x10 in-display fingerprint sensor. */
    public abstract int getSupportBIOTypes(Context context);

    /** Opens the phone's enroll screen for authType; 0 when it started. */
    public abstract int startBIOManager(Context context, int authType);

    public abstract String getDeviceModel();

    /** Sends one command to the trusted app and returns its answer. */
    public abstract byte[] processCmd(Context context, byte[] param);
}
