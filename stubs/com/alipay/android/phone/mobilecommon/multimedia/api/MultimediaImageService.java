// Stand-in for the multimedia SDK's image service: shows a local file or content URI in an ImageView; anything else leaves the view as it is.
package com.alipay.android.phone.mobilecommon.multimedia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.alipay.android.phone.mobilecommon.multimedia.graphics.load.DisplayImageOptions;

import java.io.InputStream;

public class MultimediaImageService {

    public void loadImage(String path, ImageView imageView, DisplayImageOptions options,
                          APImageDownLoadCallback callback, String business) {
        if (path == null || imageView == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            if (path.startsWith("/")) {
                bitmap = BitmapFactory.decodeFile(path);
            } else if (path.startsWith("file:")) {
                bitmap = BitmapFactory.decodeFile(Uri.parse(path).getPath());
            } else if (path.startsWith("content:")) {
                InputStream in = imageView.getContext().getContentResolver().openInputStream(Uri.parse(path));
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } else {
                // Any other path, such as an http URL, returns here without touching the view or
                // calling the callback; the SDK's service would download remote images.
                return;
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(path, e);
            }
            return;
        }
        if (bitmap == null) {
            if (callback != null) {
                callback.onError(path, null);
            }
            return;
        }
        imageView.setImageBitmap(bitmap);
        if (callback != null) {
            callback.onSucc(path);
        }
    }
}
