// Stand-in for the H5 container's plugin base: declares its actions in onPrepare, may intercept, then handle events.
package com.alipay.mobile.h5container.api;

public abstract class H5SimplePlugin {

    public void onPrepare(H5EventFilter filter) {
    }

    public boolean interceptEvent(H5Event event, H5BridgeContext context) {
        return false;
    }

    public boolean handleEvent(H5Event event, H5BridgeContext context) {
        return false;
    }
}
