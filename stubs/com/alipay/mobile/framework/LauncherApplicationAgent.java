// Stand-in for the mPaaS framework's LauncherApplicationAgent: creates itself and its MicroApplicationContext on first use.
package com.alipay.mobile.framework;

import android.app.Application;
import android.content.Context;

public class LauncherApplicationAgent {

    private static LauncherApplicationAgent instance;

    private final MicroApplicationContext microApplicationContext = new MicroApplicationContext(this);
    private volatile Application application;

    public static synchronized LauncherApplicationAgent getInstance() {
        if (instance == null) {
            instance = new LauncherApplicationAgent();
        }
        return instance;
    }

    /** Forgets the agent, its services and its tracked activity: the next getInstance() starts afresh. */
    public static synchronized void reset() {
        instance = null;
    }

    public void attach(Application app) {
        if (app != null && app != application) {
            application = app;
        }
    }

    public MicroApplicationContext getMicroApplicationContext() {
        return microApplicationContext;
    }

    /** The attached application; before any attach, the process's current application. */
    public Context getApplicationContext() {
        if (application == null) {
            try {
                attach((Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                return null;
            }
        }
        return application;
    }
}
