/*
 * Android service that downloads an APK into the shared external download folder and shows
 * optional progress notifications. After checking the file's MD5 it can open the system installer.
 * onStartCommand reads the URL, checksum, version and flags from the intent, deletes any old file
 * for that version and starts DownloadFile. The listener updates the notification and the static
 * downloadStatus, and on success it may call installApk. Other code can wait on the static notify
 * lock, which is notified when a run succeeds, fails or is refused for a path outside the download
 * folder.
 */
package com.zenletra.authclient.download;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.zenletra.authclient.R;
import com.zenletra.authclient.upload.ExceptionUpload;
import com.zenletra.authclient.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class DownloadService extends Service {

    /**
     * DS_DOWNLOADED is also set after a failure or a refused path, so it marks a finished attempt
     * rather than a good file.
     */
    public static enum DownloadStatus {
        DS_NULL,
        DS_DOWNLOADING,
        DS_DOWNLOADED
    }

    public static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Last percent handled by updateNotification, so repeated or falling values do not repost the
     * progress bar.
     */
    private int preProgress = 0;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    /**
     * Static and shared with other code, which can read it after waking on notify.
     */
    public static DownloadStatus downloadStatus = DownloadStatus.DS_NULL;
    /**
     * Lock object; waiters wake when a run ends or is refused, and must check downloadStatus
     * themselves.
     */
    public static Object notify = new Object();

    private Context mContext;

    private String destFileDir; //apk下载后的保存目录

    private String url; //apk下载链接
    private String md5;
    private String version;
    private boolean showNotify;


    //进度条与通知UI引用
    private int NOTIFY_ID = 1000;
    /**
     * From the install extra; when true, a successful download goes straight to installApk.
     */
    private boolean installNow;


    private static final String NAME = "authclient";

    /**
     * For example, version 2.1 gives authclient_2.1.apk, and a null version gives
     * authclient_null.apk.
     */
    private static String buildDownloadName(String version) {
        return NAME + "_" + version + ".apk";
    }

    private static String getDownloadPath(Context context) {
        // The folder is download/ under the external storage root, created if missing; the path
        // ends with a slash so a file name can be appended directly.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download/";
        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return path;
    }

    /**
     * Canonical paths resolve .. segments and links, so a version such as ../x that leads outside
     * the folder fails the prefix test. The trailing separator stops a sibling folder such as
     * download2 from matching. An IOException also yields false.
     */
    private static boolean isInDownloadDir(Context context, File file) {
        try {
            String base = new File(getDownloadPath(context)).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean checkFile(Context context, File file, String md5) {
        boolean checkResult = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fi = new FileInputStream(file);
            byte[] buff = new byte[8192];
            int len;
            while ((len = fi.read(buff)) != -1) {
                digest.update(buff, 0, len);
            }
            fi.close();
            byte[] digestBytes = digest.digest();

            // The expected value may be URL-safe Base64 without line breaks or hex from
            // bytesToHexString; a match with either form passes.
            String md5Base64 = Base64.encodeToString(digestBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            String md5Hex = bytesToHexString(digestBytes);
            checkResult = md5.equals(md5Base64) || md5.equals(md5Hex);
            if (!checkResult) {
                // A mismatch is reported with the computed Base64 digest, not the expected one.
                ExceptionUpload.uploadError(context, "APK_UpdateCheckMd5Fail", md5Base64);
            }
        } catch (Exception e) {
            // Any error, including a missing file or a null expected md5, leaves the result false.
            LoggerFactory.getTraceLogger().error("DownloadService_checkFile_error,", e);
        }
        return checkResult;
    }

    /**
     * Two lowercase hex digits per byte: & 0xFF maps -1 to 255, which gives ff, while 10 gives a,
     * padded to 0a. Null or empty input returns null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * True only when the file for this version is inside the download folder, exists and passes
     * the MD5 check.
     */
    public static boolean isApkDownloaded(Context context, String version, String md5) {
        // 有下载目录文件，判断文件md5是否准确
        File apkfile = new File(getDownloadPath(context) + buildDownloadName(version));
        if (isInDownloadDir(context, apkfile) && apkfile.exists()) {
            if (checkFile(context, apkfile, md5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run after version is read from the intent, since the file name depends on it. Deleting
     * the old file makes every run download from scratch.
     */
    private void init() {
        mContext = this;
        destFileDir = getDownloadPath(mContext);
        File file = new File(destFileDir);
        if (!file.exists()) {
            file.mkdirs();
            chmod(file.getAbsolutePath());
        }
        File apkfile = new File(destFileDir + buildDownloadName(version));
        if (apkfile.exists()) {
            apkfile.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing and leaves downloadStatus as it was.
        if (intent != null) {
            url = intent.getStringExtra("downloadurl");
            md5 = intent.getStringExtra("md5");
            version = intent.getStringExtra("version");
            showNotify = intent.getBooleanExtra("notify", false);
            installNow = intent.getBooleanExtra("install", false);
            // A version that would place the file outside the download folder is refused, but
            // waiters are still woken with DS_DOWNLOADED so they do not block.
            if (!isInDownloadDir(this, new File(getDownloadPath(this) + buildDownloadName(version)))) {
                mContext = this;
                downloadStatus = DownloadStatus.DS_DOWNLOADED;
                synchronized (notify) {
                    notify.notifyAll();
                }
                return super.onStartCommand(intent, flags, startId);
            }
            // init sets mContext, which initNotification and the listener depend on, so it must
            // come first.
            init();
            initNotification();
            downloadStatus = DownloadStatus.DS_DOWNLOADING;
            DownloadFile.get().download(url, getDownloadPath(mContext) + buildDownloadName(version), onDownloadListener);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the OkHttp worker thread and reads the url, version, md5 and installNow fields from
     * the latest start command.
     */
    private DownloadFile.OnDownloadListener onDownloadListener = new DownloadFile.OnDownloadListener() {
        @Override
        public void onDownloadSuccess() {
            cancelNotification();
            downloadStatus = DownloadStatus.DS_DOWNLOADED;
            // Permissions are set on the finished file before any install attempt.
            chmod(getDownloadPath(mContext) + buildDownloadName(version));
            if (installNow) {
                installApk(mContext, version, md5);
            }
            // Waiters are woken only after the optional install has been attempted.
            synchronized (notify) {
                notify.notifyAll();
            }
        }

        @Override
        public void onDownloading(int progress) {
            Log.i(TAG, "download progress: " + progress);
            downloadStatus = DownloadStatus.DS_DOWNLOADING;
            updateNotification(progress);
        }

        @Override
        public void onDownloadFailed() {
            cancelNotification();
            // A failure sets the same status as a success, so waiters can only tell the two apart
            // by checking the file themselves.
            downloadStatus = DownloadStatus.DS_DOWNLOADED;
            synchronized (notify) {
                notify.notifyAll();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Makes the path readable by all and writable only by the owner. The second call removes write
     * access for everyone and the third gives it back to the owner. A directory also becomes
     * enterable by all.
     */
    private static void chmod(String path) {
        try {
            File target = new File(path);
            target.setReadable(true, false);
            target.setWritable(false, false);
            target.setWritable(true, true);
            if (target.isDirectory()) {
                target.setExecutable(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void installApk(Context context, String version, String md5) {//安装apk方法
        boolean canInstall = true;
        // From Android 8.0 the app needs the user's permission to install unknown apps; without it
        // the user is sent to that settings page and nothing is installed in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (!hasInstallPermission) {
                canInstall = false;

            }
        }
        if (!canInstall) {
            // 跳转到设置安装未知来源页面
            try {
                Toast.makeText(context, context.getResources().getString(R.string.allow_app),
                        Toast.LENGTH_SHORT).show();


                Uri selfPackageUri = Uri.parse("package:" + context.getPackageName());
                // 注意这个是8.0新API
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri);
                // A non-Activity context, such as this service, can only start an activity in a
                // new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return;
            } catch (Throwable throwable) {

            }
        }
        try {
            File file = new File(getDownloadPath(context) + buildDownloadName(version));
            // The same path and MD5 checks as isApkDownloaded run again right before installing,
            // so a replaced or partial file is not handed to the installer.
            if (!isInDownloadDir(context, file)) {
                Log.e(TAG, "download file path is invalid");
                return;
            }

            boolean checkResult = checkFile(context, file, md5);

            if (!checkResult) {
                Log.e(TAG, "download file md5 is not match");
                return;
            }
            chmod(file.getAbsolutePath());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0才用
                data = FileProvider.getUriForFile(context, "com.pelrilia.nacAndroidClient.fileprovider", file);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                data = Uri.fromFile(file);
            }
            i.setDataAndType(data, "application/vnd.android.package-archive");
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless the notify extra was true. It needs mContext from init, creates a
     * low-importance channel on 8.0 and later, and posts a 0% bar.
     */
    public void initNotification() {
        if (showNotify) {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new NotificationCompat.Builder(mContext, TAG).setSmallIcon(R.mipmap.app_icon)
                    .setContentText("0" + "%")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setProgress(100, 0, false);
            notificationManager.notify(NOTIFY_ID, builder.build());
        }
    }

    /**
     * Posts only when the percent rises above the last one; at 100 the bar is replaced by a
     * completion notice under the same id.
     */
    public void updateNotification(long progress) {
        if (showNotify) {
            if (preProgress < (int) progress) {
                Log.i(TAG, "updatenotifycation " + progress);
                builder.setContentText(progress + "%");
                builder.setProgress(100, (int) progress, false);
                notificationManager.notify(NOTIFY_ID, builder.build());

                if (progress == 100) {
                    Log.i(TAG, "updatenotifycation 下载完成");
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext, TAG)
                            .setSmallIcon(R.mipmap.app_icon)
                            .setContentText(getString(R.string.key_0018))
                            .setContentTitle(getResources().getString(R.string.app_name));
                    notificationManager.notify(NOTIFY_ID, notification.build());
                }
            }
            // Saved even when nothing was posted, so a drop, e.g. from 40 to 10, lowers the
            // threshold for the next update.
            preProgress = (int) progress;
        }
    }

    public void cancelNotification() {
        if (showNotify) {
            // Removes whichever notice holds the id, including the 100% completion notice, once
            // the download ends.
            notificationManager.cancel(NOTIFY_ID);
        }
    }
}
