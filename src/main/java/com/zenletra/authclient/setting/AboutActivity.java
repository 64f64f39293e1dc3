/*
 * Runs the About screen, which shows the installed version and handles an update row, a help row
 * and an explanation row. The update row reads the shared VersionCheckInfo state at click time. If
 * an update is flagged and its APK is already downloaded, the row offers install; if an update is
 * flagged but not downloaded, it offers download; otherwise it shows a no-update notice and
 * requests a new version check. The help row opens a web page only when the network is up.
 * onResume reads the same update flag to show or hide the new-version badge each time the screen
 * returns.
 */
package com.zenletra.authclient.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.mobile.antui.dialog.AUNoticeDialog;
import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.download.DownloadService;
import com.zenletra.authclient.identitycloud.command.VersionCheckCommand;
import com.zenletra.authclient.update.VersionCheckInfo;
import com.zenletra.authclient.update.VersionUpdateManager;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.ThemeUtils;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.util.VersionUtil;

public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Used only by the no-update branch of the update row, to request a new check with the stored
     * account and installed version name.
     */
    private VersionCheckCommand versionCheckCommand;

    public AboutActivity(){
        // Created in the constructor, before onCreate runs, with the activity itself passed in.
        versionCheckCommand = new VersionCheckCommand(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        View back = findViewById(R.id.imageButton4);
        View backText = findViewById(R.id.textView5);
        // The back icon and its label both route to this activity's onClick, which simply finishes
        // the screen.
        back.setOnClickListener(this);
        backText.setOnClickListener(this);

        TextView tvVersion = findViewById(R.id.version);
        // Declared final because the update listener below captures it for checkVersion.
        final String versionName = VersionUtil.getVersion(this);
        tvVersion.setText(getString(R.string.key_0023) + versionName);

        final View checkversion = findViewById(R.id.newversionlayout);
        checkversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read when the row is tapped rather than in onCreate, so a state
                // change after the screen opened is still honoured.
                if(VersionCheckInfo.getInstance().needUpdate){
                    // The update is treated as downloaded only when a stored APK matches both the
                    // flagged version and its MD5; otherwise the download dialog in the else
                    // branch is shown.
                    if(DownloadService.isApkDownloaded(AboutActivity.this, VersionCheckInfo.getInstance().updateVersion
                            ,VersionCheckInfo.getInstance().updateMd5)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, ThemeUtils.themeSdk()).setMessage(getString(R.string.checkinstall)).setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DownloadService.installApk(AboutActivity.this, VersionCheckInfo.getInstance().updateVersion
                                        , VersionCheckInfo.getInstance().updateMd5);
                            }
                        });
                        // forceDownload is a string compared exactly with "true"; any other value,
                        // including null, lets the user decline.
                        if(!"true".equals(VersionCheckInfo.getInstance().forceDownload)) {
                              // The empty listener leaves the button to just close the dialog.
                              builder.setNegativeButton(getString(R.string.noinstall), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                               });
                        }else{
                            // With a forced update there is no decline button and back or outside
                            // taps cannot dismiss the dialog, so install is the only way out.
                            builder.setCancelable(false);
                        }
                        AlertDialog dialog = builder.show();

                        // The dialog is resized after show() to 80% of the display width.
                        WindowManager m = getWindowManager();
                        Display d = m.getDefaultDisplay();
                        Window dialogWindow = dialog.getWindow();
                        if(dialogWindow!=null) {
                            WindowManager.LayoutParams p = dialogWindow.getAttributes();
                            if (p != null) {
                                // For example, a 1080 px display gives 864 px, and 1081 px gives
                                // 864.8, truncated to 864 by the int cast.
                                p.width = (int) (d.getWidth() * 0.8);
                                dialogWindow.setAttributes(p);
                            }
                        }

                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this,ThemeUtils.themeSdk()).setMessage(getString(R.string.checkupdate)).setPositiveButton(getString(R.string.downloadinstall), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Download and install are handed off to the shared update
                                // manager.
                                VersionUpdateManager.getInstance().update(true,true);
                            }
                        });
                        if(!"true".equals(VersionCheckInfo.getInstance().forceDownload)) {
                            builder.setNegativeButton(getString(R.string.nodownload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                            });
                        }else{
                            builder.setCancelable(false);
                        }
                        AlertDialog dialog =  builder.show();
                        WindowManager m = getWindowManager();
                        Display d = m.getDefaultDisplay();
                        Window dialogWindow = dialog.getWindow();
                        if(dialogWindow!=null) {
                            WindowManager.LayoutParams p = dialogWindow.getAttributes();
                            if (p != null) {
                                p.width = (int) (d.getWidth() * 0.8);
                                dialogWindow.setAttributes(p);
                            }
                        }
                    }
                }else{
                    // No update is flagged, so the user is told there is none.
                    AUNoticeDialog dialog = new AUNoticeDialog(
                            AboutActivity.this,
                            null,
                            getString(R.string.noupdate),
                            getString(R.string.knowit), null, true);
                    dialog.show();

                    WindowManager m = getWindowManager();
                    Display d = m.getDefaultDisplay();
                    Window dialogWindow = dialog.getWindow();
                    if(dialogWindow!=null) {
                        WindowManager.LayoutParams p = dialogWindow.getAttributes();
                        if (p != null) {
                            p.width = (int) (d.getWidth() * 0.8);
                            dialogWindow.setAttributes(p);
                        }
                    }

                    // After the notice is shown, a fresh check is still requested with the stored
                    // account and the installed version name.
                    versionCheckCommand.checkVersion(SharedPreferencesHelper.getSingleton(AboutActivity.this).getNacAccount(),versionName,false,false, AboutActivity.this);

                }
            }
        });

        View versioninfo = findViewById(R.id.versioninfolayout);
        versioninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page needs the network; without it a notice is shown instead. The URL
                // is picked by EnvInfoUtil.isZh().
                if(NetUtil.isNetworkConnected(AboutActivity.this)) {
                    Utils.startH5page(EnvInfoUtil.isZh() ? "https://help-cn.example/mobileOtp/ga/gaHelp.htm" : "https://help-us.example/nac/home/common/help",AboutActivity.this,getString(R.string.aboutdesc),h5Plugin);
                }else{
                    AUNoticeDialog dialog = new AUNoticeDialog(
                            AboutActivity.this,
                            null,
                            getString(R.string.net_disconnect_error),
                            getString(R.string.knowit), null, true);
                    dialog.show();
                }
            }
        });

        View explain = findViewById(R.id.explainlayout);
        explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The explanation page is a bundled asset, so no network check is made; its
                // language also follows EnvInfoUtil.isZh().
                Intent intent = new Intent(AboutActivity.this,H5Activity.class);
                intent.putExtra("url",EnvInfoUtil.isZh()? "file:///android_asset/green.htm":"file:///android_asset/green_en.htm");
                intent.putExtra("title",getString(R.string.key_0025));
                intent.putExtra("isAgreement",true);
                AboutActivity.this.startActivity(intent);
            }
        });


    }

    @Override
    public void onClick(View view) {
        // Only the back icon and back label use this listener; the other rows have their own
        // anonymous listeners.
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Done in onResume so the badge is refreshed whenever the screen comes back to the front,
        // such as after the help page or an install prompt.
        ImageView view = findViewById(R.id.imageView5);
        view.setImageResource(EnvInfoUtil.isZh() ? R.mipmap.newversion_bg: R.mipmap.newversion_bg_en);

        if(VersionCheckInfo.getInstance().needUpdate){
            view.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the badge's space in the layout, so the row does not shift when it
            // is hidden.
            view.setVisibility(View.INVISIBLE);
        }
    }

}
