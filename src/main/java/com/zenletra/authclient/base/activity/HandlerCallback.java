/*
 * Receives the messages that the base activity's weak handler passes on to its registered
 * callback.
 */
package com.zenletra.authclient.base.activity;

import android.os.Message;

public interface HandlerCallback {
    void handleMessage(Message msg);
}
