// Stand-in for the scan SDK's ScanService (a camera scanner): answers a ScanRequest through a ScanCallback.
package com.alipay.android.phone.scancode.export;

import android.app.Activity;

public abstract class ScanService {
    public abstract void scan(Activity activity, ScanRequest request, ScanCallback callback);
}
