// Stand-in for the scan SDK's ScanRequest: what kind of code to scan.
package com.alipay.android.phone.scancode.export;

public class ScanRequest {

    public enum ScanType {
        QRCODE
    }

    private ScanType scanType = ScanType.QRCODE;

    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }
}
