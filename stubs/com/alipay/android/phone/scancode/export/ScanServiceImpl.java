// Stand-in for the camera scanner: each scan answers the next text offered to its queue, or cancels when none is queued.
package com.alipay.android.phone.scancode.export;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScanServiceImpl extends ScanService {

    private static final Queue<String> TEXTS = new ConcurrentLinkedQueue<>();

    /** Puts a QR code's text in front of the camera for the next scan. */
    public static void offer(String text) {
        TEXTS.offer(text);
    }

    @Override
    public void scan(Activity activity, ScanRequest request, ScanCallback callback) {
        String text = TEXTS.poll();
        if (text == null) {
            callback.onScanResult(false, null);
        } else {
            callback.onScanResult(true, new Intent().setData(Uri.parse(text)));
        }
    }
}
