package com.zenletra.authclient.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler bound to the main looper, for posting work to the UI thread from anywhere.
 */
public class MainHandler extends Handler {

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final MainHandler instance = new MainHandler();
    }
}
