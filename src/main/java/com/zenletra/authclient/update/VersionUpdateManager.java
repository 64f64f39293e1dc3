package com.zenletra.authclient.update;

import android.content.Context;
import android.content.Intent;

import com.zenletra.authclient.MyApplication;
import com.zenletra.authclient.download.DownloadService;

/**
 * Fetches and installs the update that VersionCheckInfo describes.
 */
public class VersionUpdateManager {

    private VersionUpdateManager() {
    }

    public static VersionUpdateManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final VersionUpdateManager instance = new VersionUpdateManager();
    }

    /**
     * @param notify  show download progress in a notification
     * @param install install as soon as the APK is there
     *                An APK already downloaded and verified is installed at once (when install is
     *                set); otherwise DownloadService starts, unless a download is running.
     */
    public void update(boolean notify, boolean install) {
        VersionCheckInfo info = VersionCheckInfo.getInstance();
        Context context = MyApplication.getInstance();
        if (!info.needUpdate || context == null) {
            return;
        }
        if (DownloadService.isApkDownloaded(context, info.updateVersion, info.updateMd5)) {
            if (install) {
                DownloadService.installApk(context, info.updateVersion, info.updateMd5);
            }
            return;
        }
        if (DownloadService.downloadStatus == DownloadService.DownloadStatus.DS_DOWNLOADING) {
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("downloadurl", info.updateUrl);
        intent.putExtra("md5", info.updateMd5);
        intent.putExtra("version", info.updateVersion);
        intent.putExtra("notify", notify);
        intent.putExtra("install", install);
        context.startService(intent);
    }
}
