/*
 * Lets the user pick one image with the system picker and returns it through a single static
 * callback slot. onCreate starts the picker only on a fresh start, and onActivityResult sends the
 * answer either to cancel or through readBitmap, then decodeCode when asked, then toBase64Jpeg.
 * Each path ends with finish and no exit animation. The callback must be registered before launch,
 * and is dropped once the activity really finishes.
 */
package com.zenletra.authclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 从相册选择图片: lets the user pick an image, scales it to at most MAX_SIDE pixels on its longer
 * side, and hands it as Base64 JPEG to the registered callback. Cancelling calls onCancledialog.
 * A picked image is answered with message "success", one that cannot be read with "fail" and
 * no image. With the extra "isScanQr", info is the text of the QR or bar code in the image
 * ("" when none).
 */
public class PhotoActivity extends BaseFragmentActivity {
    private static final String TAG = "PhotoActivity";
    private static final int REQUEST_PICK = 1;
    /**
     * Target for the longer side in pixels. It is used twice: once to choose the power-of-two
     * decode sample and once for the final exact scale.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Held statically so the caller can register before launch; onDestroy clears it.
     */
    private static SelectedpicCallBack selectedpicCallBack;

    /**
     * Replaces any earlier callback, since all instances share this one slot.
     */
    public static void setSeletedPicCallBack(SelectedpicCallBack callBack) {
        selectedpicCallBack = callBack;
    }

    public interface SelectedpicCallBack {
        void onCancledialog();

        /**
         * path is the picked content Uri as a string. base64Image is "" whenever message is
         * "fail".
         */
        void onSelected(String path, String info, String base64Image, String message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the picker started earlier is still pending and its result comes to
        // onActivityResult, so launching it again would open a second picker.
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no image picker " + e);
            // With no app able to pick an image, the caller is still answered, through
            // onCancledialog.
            cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored, and the activity stays open.
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // data is null when the user backs out of the picker, so this is handled as a cancel.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || uri == null) {
            cancel();
            return;
        }
        String base64Image = "";
        String info = "";
        String message = "success";
        try {
            Bitmap bitmap = readBitmap(uri);
            // The code is read before toBase64Jpeg because that method recycles the bitmap.
            if (getIntent().getBooleanExtra("isScanQr", false)) {
                info = decodeCode(bitmap);
            }
            base64Image = toBase64Jpeg(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "read image failed " + e);
            // Any exception ends up here; info keeps whatever decodeCode already returned if the
            // failure came later.
            message = "fail";
        }
        if (selectedpicCallBack != null) {
            selectedpicCallBack.onSelected(uri.toString(), info, base64Image, message);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private void cancel() {
        if (selectedpicCallBack != null) {
            selectedpicCallBack.onCancledialog();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Reads the image in two passes. The first pass decodes only the bounds to choose a sample
     * size, so a large photo is never fully decoded.
     */
    private Bitmap readBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A null stream is allowed through here; the finally block only closes a stream that
        // exists.
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        int sample = 1;
        // Picks the largest power of two that still leaves the longer side at or above MAX_SIDE.
        // For a 5000 px side, 5000/2=2500 gives sample 2, then 5000/4=1250 stops, so about 2500 px
        // are decoded. A 1000 px side keeps sample 1. Bounds that cannot be read are not positive,
        // so the sample also stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        if (bitmap == null) {
            // Turning null into an exception makes onActivityResult report "fail".
            throw new IOException("not an image: " + uri);
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            // Scales down exactly. For example, 2500x1875 gives scale 0.512 and 1280x960.
            float scale = MAX_SIDE / (float) longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap may return its input, so the source is recycled only when a new
            // bitmap replaced it.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        return bitmap;
    }

    private static String decodeCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel; a 1280x960 bitmap needs 1,228,800 ints. The bounded size keeps this
        // array small.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER asks ZXing to spend more time searching for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (NotFoundException e) {
            // NotFoundException means no readable code in any format tried, so the answer is an
            // empty string rather than a failure.
            return "";
        }
    }

    private static String toBase64Jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Recycles the caller's bitmap, so it must not be used after this call.
        bitmap.recycle();
        // NO_WRAP gives one line of Base64 with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, so the
        // callback survives a configuration change.
        if (isFinishing()) {
            selectedpicCallBack = null;
        }
    }
}
