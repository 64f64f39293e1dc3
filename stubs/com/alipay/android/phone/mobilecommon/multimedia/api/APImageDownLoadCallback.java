// Stand-in for the multimedia SDK's image-load callback.
package com.alipay.android.phone.mobilecommon.multimedia.api;

public interface APImageDownLoadCallback {
    void onSucc(String path);

    void onError(String path, Exception e);
}
