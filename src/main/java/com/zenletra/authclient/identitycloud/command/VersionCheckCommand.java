/*
 * checkVersion picks a target activity and runs checkInBackground on the shared executor. That
 * method sends 0x2002 with the stored adtoken and session cookie and copies the answer into the
 * VersionCheckInfo singleton. When an update is needed it may then start a silent download, shows
 * the update badge and may offer a download dialog. UI work is posted with runOnUiThread. The
 * dialog reads forceDownload back from the singleton.
 */
package com.zenletra.authclient.identitycloud.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zenletra.authclient.R;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.RpcResultData;
import com.zenletra.authclient.rpcInter.process.RpcProcessor;
import com.zenletra.authclient.update.VersionCheckInfo;
import com.zenletra.authclient.update.VersionUpdateManager;
import com.zenletra.authclient.util.Log;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.ThemeUtils;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.thread.AsyncTaskExecutor;

/**
 * Asks the server for the latest version (0x2002) and stores the answer in VersionCheckInfo. An
 * update is needed when the server's version code is greater than the installed one.
 */
public class VersionCheckCommand {
    private static final String TAG = "VersionCheckCommand";

    /**
     * Only kept; the activity may not be created yet when this is constructed.
     */
    private final Activity activity;

    public VersionCheckCommand(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param showDialog   offer the download on the UI thread when an update is found
     * @param autoDownload start a silent background download when an update is found
     */
    public void checkVersion(final String nacAccount, final String currentVersionName, final boolean showDialog,
                             final boolean autoDownload, final Activity activity) {
        // The argument wins over the constructor's activity; when both are null nothing is sent.
        final Activity target = activity != null ? activity : this.activity;
        if (target == null) {
            return;
        }
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkInBackground(nacAccount, currentVersionName, showDialog, autoDownload, target);
                } catch (Throwable e) {
                    // Failures are only printed, with no retry and no user message.
                    e.printStackTrace();
                }
            }
        }, "VersionCheckCommand");
    }

    private void checkInBackground(String nacAccount, String currentVersionName, boolean showDialog,
                                   boolean autoDownload, final Activity activity) {
        SharedPreferencesHelper sp = SharedPreferencesHelper.getSingleton(activity);
        // UserInfo comes from the account passed in, not necessarily the one stored in
        // preferences.
        UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
        RpcResultData resultData = RpcProcessor.rpcSend(activity, "0x2002", "", userInfo,
                sp.getAdtoken(), sp.getSessionCookie(), "", null);
        // With no answer or no version code, VersionCheckInfo keeps what any earlier check stored.
        if (resultData == null || resultData.getVercode() == null) {
            return;
        }
        VersionCheckInfo info = VersionCheckInfo.getInstance();
        info.updateVersion = resultData.getVercode();
        info.updateMd5 = resultData.getMd5();
        info.updateUrl = resultData.getUrl();
        info.forceDownload = resultData.getForceDownload();
        // Compares with the installed version code. currentVersionName is only used in the log
        // line.
        info.needUpdate = isNewer(resultData.getVercode(), Utils.getVersionCode(activity));
        Log.i(TAG, "installed " + currentVersionName + ", server version " + info.updateVersion + ", needUpdate " + info.needUpdate);
        // Even when no update is needed, the server's version, md5, url and flag have already been
        // stored.
        if (!info.needUpdate) {
            return;
        }
        if (autoDownload) {
            // This runs on the executor thread, before the UI work. The dialog's button calls
            // update(true, true) instead.
            VersionUpdateManager.getInstance().update(false, false);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The update badge of the about screen, when this activity shows one.
                View badge = activity.findViewById(R.id.imageView5);
                // findViewById gives null in an activity without this view, so other screens are
                // left as they are.
                if (badge != null) {
                    badge.setVisibility(View.VISIBLE);
                }
            }
        });
        if (showDialog) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have closed during the request, and no dialog is shown on a
                    // finishing activity.
                    if (activity.isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.themeSdk())
                            .setMessage(activity.getString(R.string.checkupdate))
                            .setPositiveButton(activity.getString(R.string.downloadinstall), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    VersionUpdateManager.getInstance().update(true, true);
                                }
                            });
                    // Only the exact string "true" makes the update forced: there is no negative
                    // button, and back or an outside tap cannot dismiss the dialog.
                    if (!"true".equals(VersionCheckInfo.getInstance().forceDownload)) {
                        builder.setNegativeButton(activity.getString(R.string.nodownload), null);
                    } else {
                        builder.setCancelable(false);
                    }
                    builder.show();
                }
            });
        }
    }

    /**
     * Numeric comparison of version codes. "105" against "104" gives true, equal codes give false.
     * A value that does not parse, such as "1.0.5", or a null one falls into the catch and gives
     * false.
     */
    private static boolean isNewer(String serverCode, String localCode) {
        try {
            return Long.parseLong(serverCode.trim()) > Long.parseLong(localCode.trim());
        } catch (Exception e) {
            return false;
        }
    }
}
