/*
 * Makes the media library pick up the image at a given path by three separate routes run in turn:
 * inserting a row into MediaStore's external images table, broadcasting
 * ACTION_MEDIA_SCANNER_SCAN_FILE, and asking MediaScannerConnection to scan the file. Each route
 * catches and drops its own exceptions, so a failure in one does not stop the others, and the
 * caller gets no result telling which route worked.
 */
package com.zenletra.authclient.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class SavePhotoTool {
    private static final String TAG = "savePhotoTool";

    /**
     * 描述：通知媒体库扫描指定的图片文件
     *
     * @param filepath 文件路径
     * @param context  上下文
     */
    public static void scanPhotos(String filepath, Context context) {
        //加入到媒体库中刷新
        scanPhotosByContent(filepath, context);
        // The two routes below run even when the content insert has failed.
        scanPhotosByBroadcast(filepath, context);
        scanPhotosMediaScanner(filepath, context);
    }

    /**
     * 描述：加入到媒体库中刷新
     *
     * @param filepath 文件路径
     * @param context  上下文
     */
    private static void scanPhotosByContent(String filepath, Context context) {
        try {
            //加入到媒体库中刷新
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, filepath);
            // File.lastModified returns 0 for a missing file, so DATE_TAKEN becomes 0 in that
            // case.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, new File(filepath).lastModified());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            context.getContentResolver().notifyChange(Uri.parse("file://" + filepath), null);
        } catch (Exception e) {
        }
    }

    /**
     * 描述：通过广播刷新
     *
     * @param filepath 文件路径
     * @param context  上下文
     */
    private static void scanPhotosByBroadcast(String filepath, Context context) {
        try {
            //通过广播更新媒体库资源
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(filepath));
            intent.setData(uri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 描述：通过扫描刷新
     *
     * @param filepath 文件路径
     * @param context  上下文
     */
    private static void scanPhotosMediaScanner(String filepath, Context context) {
        try {
            // Passing null for the MIME types lets the scanner infer the type from the file
            // extension; the empty listener means completion is never reported back.
            MediaScannerConnection.scanFile(context, new String[]{filepath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                }
            });
        } catch (Exception e) {
        }
    }
}
