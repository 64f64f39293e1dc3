// Stand-in for the phone framework's IFAA manager, version 3 (org.ifaa.android.manager): adds vendor extension info such as the in-display sensor location.
package org.ifaa.android.manager;

public abstract class IFAAManagerV3 extends IFAAManager {

    public static final String KEY_GET_SENSOR_LOCATION = "org.ifaa.ext.key.GET_SENSOR_LOCATION";

    public abstract String getExtInfo(int authType, String keyExtInfo);
}
