// Stand-in for the scan SDK's ScanCallback: success and an Intent whose data is the scanned text.
package com.alipay.android.phone.scancode.export;

import android.content.Intent;

public interface ScanCallback {
    void onScanResult(boolean success, Intent result);
}
