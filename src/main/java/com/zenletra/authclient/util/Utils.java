/*
 * Static helpers for the auth client. They hash and hex-encode strings, build request payloads and
 * an EnvDataBean from package info and SharedPreferencesHelper values, generate time-based
 * one-time codes, open H5 pages through the container's H5Service, and read or update UserInfo
 * rows through OrmManager's helper. getApdidToken stores the apdid, apdidToken and umidToken
 * values when the security SDK answers, and getAppinfo reads the first two. The UserInfo updaters
 * each look the row up with getUserInfo by nacAccount, change one field, write it back through the
 * same DAO, and print any SQLException.
 */
package com.zenletra.authclient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.apmobilesecuritysdk.face.APSecuritySdk;
import com.alipay.identityinternational.api.IdentitySettings;
import com.alipay.identityinternational.utils.VIH5PluginRegisterHelper;
import com.alipay.mobile.antui.basic.AUToast;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bundle;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.verifyidentity.info.AppInfo;
import com.zenletra.authclient.config.AppConfig;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.EnvDataBean;
import com.zenletra.authclient.push.LongLinkManager;
import com.zenletra.authclient.setting.H5Plugin;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;
import com.ut.device.UTDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    //sha算法
    public static String shaEncrypt(String strSrc) {
        // Returns null for null or empty input, and null also when SHA-1 is unavailable.
        String strDes = null;
        if (TextUtils.isEmpty(strSrc)) {
            return strDes;
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] bt = strSrc.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bt);
            // A SHA-1 digest is 20 bytes, so the result is 40 lowercase hex characters.
            strDes = bytes2Hex(md.digest()); //to HexString
        } catch (NoSuchAlgorithmException e) {

        }
        return strDes;
    }

    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF maps a signed byte to 0..255. For example, byte -1 becomes 255,
            // which is "ff". Byte 10 gives "a" and is padded to "0a", so every byte adds exactly
            // two characters.
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;

        }
        return des;
    }

    /**
     * With no user, only vercode is sent. action must be non-null. A null referCode counts as
     * present, since only the exact empty string skips the confirm fields. timeStamp is in
     * milliseconds.
     */
    public static JSONObject getNacAccount(UserInfo userInfo, String clientId, String referCode, String verifyId, Context context, String action) {
        JSONObject resultObject = new JSONObject();
        SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getSingleton(context);
        if (userInfo == null) {
            resultObject.put("vercode", getVersionCode(context));
        } else {
            Map<String, String> extraInfo = new HashMap<>();
            extraInfo.put("tntInstId", "ANTCLOUDLISA");
            // Collects environment data from the identity SDK with the given option and tenant
            // extra. The returned string is parsed as JSON, and only its secData field is
            // forwarded.
            String secData = IdentitySettings.getEnvDataWithOption(context, 0x00000001, extraInfo);
            JSONObject secDataJson = JSONObject.parseObject(secData);
            resultObject.put("secData", secDataJson.getString("secData"));
            resultObject.put("tntInstId", "ANTCLOUDLISA");
            resultObject.put("sceneId", "lisa_fp_manage");
            // userId and nacAccount both carry the same account value.
            resultObject.put("userId", userInfo.getNacAccount());
            resultObject.put("nacAccount", userInfo.getNacAccount());
            resultObject.put("nacToken", userInfo.getNacToken());
            resultObject.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            // The clientId argument goes out under the sessionCookie key.
            resultObject.put("sessionCookie", clientId);
            resultObject.put("vercode", getVersionCode(context));
            resultObject.put("identity", "nac");
            // Only the ACTION_POINT action attaches the stored profile log.
            if (action.equals(AppConfig.ACTION_POINT)) {
                resultObject.put("log", preferencesHelper.getprofileLog());
            }
            if (!"".equals(referCode)) {
                resultObject.put("verifyId", verifyId);
                resultObject.put("referCode", referCode);
                resultObject.put("loginRequestType", "confim");
            }
        }
        return resultObject;
    }

    public static EnvDataBean getAppinfo(Context context, String adToken) {
        SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getSingleton(context);
        EnvDataBean eb = new EnvDataBean();
        // apdid and apdidToken come from preferences, where getApdidToken's callback stores them.
        // They pass through WirelessEncrptUtil.encData before being set, and an empty stored value
        // is still passed in.
        eb.setApdid(WirelessEncrptUtil.encData(context, preferencesHelper.getApdid()));
        eb.setApdidToken(WirelessEncrptUtil.encData(context, preferencesHelper.getApdidToken()));
        eb.setAppName(getAppName(context));
        // appVersion carries the numeric versionCode string, not the versionName that
        // getAppVersion returns.
        eb.setAppVersion(String.valueOf(getVersionCode(context)));
        eb.setDeviceModel(getSystemModel());
        eb.setDeviceType(AppInfo.getInstance().getDeviceType());
        eb.setManufacturer(getDeviceBrand());
        eb.setOsVersion(getSystemVersion());
        eb.setAdtoken(adToken);
        eb.setViSdkVersion(AppInfo.getInstance().getViSdkVersion());
        eb.setTid(UTDevice.getUtdid(context));
        Map<String, String> envData = IdentitySettings.getEnvData(context);
        // getEnvData may return null. In that case sdkVersion stays unset on the bean.
        if (envData != null) {
            eb.setSdkVersion(envData.get("sdkVersion"));
        }
        return eb;
    }

    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // The label is resolved as a string resource id. A failed lookup, including labelRes
            // 0, ends in a catch and returns null.
            int labelRes = packInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return null;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // Returns versionName, or null when the package lookup fails.
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return null;
    }

    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) context
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();

        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;

        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static void showSvpProgress(final Context context,
                                       final String strmessage) {
        // A context that is not an Activity shows nothing. The toast is posted to the UI thread,
        // so callers may be on any thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AUToast.showToastWithSuper((Activity) context,
                            0, strmessage, Toast.LENGTH_SHORT);
                }
            });

        }
    }

    public static String getotp(String seed, Context context) {
        // Stays "" if decryption or code generation throws one of the caught exceptions.
        String userotp = "";
        SharedPreferencesHelper sph = SharedPreferencesHelper.getSingleton(context);
        // Stored offset in milliseconds that is added to the local clock. It is "0" until one is
        // saved.
        String timeDifference = sph.getTimeStampDiff();

        // The counter steps every 30000 ms, so the code changes every 30 seconds. Example: offset
        // -2000 and now 70000 give 68000 / 30000 = 2. The stored offset must parse as a long.
        long counter = (Long.parseLong(timeDifference) + System.currentTimeMillis()) / 30000;


        SHA1HOTP hotp = new SHA1HOTP();
        try {
            SecurityGuardManager sgm = SecurityGuardManager.getInstance(context);
            IStaticDataEncryptComponent dataEncryptComp = sgm.getStaticDataEncryptComp();
            // The seed is kept encrypted and is decrypted here through the security guard
            // component, with the key index and name passed as written.
            String decryptedSeed = dataEncryptComp.staticSafeDecrypt(16, "green", seed);
            // Produces a 6-digit code from the decrypted seed and the 30-second counter.
            userotp = hotp.generateOTP(decryptedSeed, "", counter, 6);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return userotp;
    }

    // 获取操作系统版本
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    // 获取手机型号
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    // 获取手机厂商
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public static String getVersionCode(Context context) {

        PackageManager manager = context.getPackageManager();
        // Stays "" if the package lookup fails, and callers send this string as vercode.
        String code = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            // Concatenation turns the int versionCode into a decimal string, for example 42 into
            // "42".
            code = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return code;
    }

    public static void startH5(String urlstr) {
        // Opens the URL in the H5 container with the title bar, toolbar, option menu, pull-down
        // and pull-to-refresh all on. Unlike startH5page, it registers no plugin.
        Bundle param = new Bundle();
        param.putString("url", urlstr);
        param.putBoolean("showTitleBar", true);
        param.putBoolean("showToolBar", true);
        param.putBoolean("showLoading", true);
        param.putBoolean("pullRefresh", true);
        param.putBoolean("showOptionMenu", true);
        param.putBoolean("canPullDown", true);
        param.putBoolean("readTitle", true);
        param.putString("backBehavior", "返回");
        param.putString("bizScenario", "dawson_scenario");
        param.putString("dt", "标题");
        H5Bundle bundle = new H5Bundle();
        bundle.setParams(param);
        // The H5 service must already be registered in the micro-application context, because the
        // cast result is used directly.
        H5Service h5Service = (H5Service) (LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext()
                .findServiceByInterface(H5Service.class.getName()));
        h5Service.startPage(LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().findTopRunningApp(), bundle);
    }

    public static void getApdidToken(final Context context) {
        Map<String, String> extraInfo = new HashMap<String, String>();
        // Asks the security SDK for tokens, passing 0 when AppConfig.isOnline is true and 1
        // otherwise. The results arrive in onResult below.
        APSecuritySdk.getInstance(context).initToken(AppConfig.isOnline ? 0 : 1, extraInfo,
                new APSecuritySdk.InitResultListener() {

                    @Override
                    public void onResult(APSecuritySdk.TokenResult tokenResult) {
                        SharedPreferencesHelper sph = SharedPreferencesHelper.getSingleton(context);
                        String apdidToken = tokenResult.apdidToken;
                        sph.setApdidToken(apdidToken);
                        String apdid = tokenResult.apdid;
                        // setApdid skips an empty apdid, while the two token setters store
                        // whatever arrives.
                        sph.setApdid(apdid);
                        String umidToken = tokenResult.umidToken;
                        sph.setUmidToken(umidToken);
                        // 只记录是否拿到token，不输出token内容
                        LoggerFactory.getTraceLogger().info("apdidToken", "apdidToken received: " + !TextUtils.isEmpty(apdidToken));
                    }

                });
    }

    public static void toastMsg(Context context, String type, String msg) {
        // An Activity gets a short AUToast and any other context a long platform Toast. Unlike
        // showSvpProgress, this does not switch to the UI thread.
        if (context instanceof Activity) {
            AUToast.showToastWithSuper((Activity) context, 0, msg, Toast.LENGTH_SHORT);
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    //更新token
    public static void updateToken(final String nacAccount) {
        try {
            // Clears the token but keeps the row, so the account stays listed. Only when the row
            // exists is the "PUSH-NOTIFY" registration then dropped from the long link.
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            if (userInfo != null) {
                userInfo.setNacToken("");
                OrmManager.getInstance().helper.getDao(UserInfo.class).update(userInfo);
                LongLinkManager.getInstance().unregisterBiz("PUSH-NOTIFY");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateUninfyInfo(String uninfyInfo, final String nacAccount) {
        try {
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            if (userInfo != null) {
                userInfo.setUninfyString(uninfyInfo);
                OrmManager.getInstance().helper.getDao(UserInfo.class).update(userInfo);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //更新手势密码状态
    public static void updateGes(final String nacAccount) {
        try {
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            if (userInfo != null) {
                // Gesture state is stored as the string "true".
                userInfo.setGesture("true");
                OrmManager.getInstance().helper.getDao(UserInfo.class).update(userInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //更新指纹状态
    public static void updateFingerprints(final String nacAccount, final String fp) {
        try {
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            if (userInfo != null) {
                // fp is stored exactly as given.
                userInfo.setFingerprints(fp);
                OrmManager.getInstance().helper.getDao(UserInfo.class).update(userInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //删除账号
    public static void deleteNacAcount(final String nacAccount) {
        try {
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            OrmManager.getInstance().helper.getDao(UserInfo.class).delete(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static UserInfo getUserInfo(MainOrmLiteSqliteOpenHelper helper, String nacAccount) {
        UserInfo userInfo = null;
        // Returns null for a null helper, an empty account, no match or a query error. If several
        // rows share the account, the first one in the query result is used.
        if (helper != null && !TextUtils.isEmpty(nacAccount)) {
            Map<String, Object> fieldValues = new HashMap<>();
            fieldValues.put("nacAccount", nacAccount);
            try {
                List<UserInfo> list = helper.getDao(UserInfo.class).queryForFieldValues(fieldValues);
                if (list != null && list.size() > 0) {
                    userInfo = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }


    //更新nactoken
    public static void updateNacToken(final Context context, final String nacAccount, final String nacToken) {
        try {
            UserInfo userInfo = Utils.getUserInfo(OrmManager.getInstance().helper, nacAccount);
            if (userInfo != null) {
                userInfo.setNacToken(nacToken);
                OrmManager.getInstance().helper.getDao(UserInfo.class).update(userInfo);
                // The long-link update runs only when an Activity is passed, and it runs on that
                // Activity's UI thread after the database write.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LongLinkManager.getInstance().updateUserInfo(nacAccount, nacToken);
                        }
                    });
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public static String getAppkeyFromProerties(Context context) {
        Properties properties = new Properties();
        InputStream inputStream;
        try {
            // Reads mpaas.properties from assets. On IOException the properties stay empty, and
            // the result becomes "null_null".
            inputStream = context.getAssets().open("mpaas.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            LoggerFactory.getTraceLogger().error("getAppkeyFromProerties_error", e);
        }
        String appid = properties.getProperty("AppId");
        String platform = properties.getProperty("Platform");
        return appid + "_" + platform;
    }

    public static String getgwUrlFromProerties(Context context) {
        Properties properties = new Properties();
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open("mpaas.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            LoggerFactory.getTraceLogger().error("getAppkeyFromProerties_error", e);
        }
        String gwurl = properties.getProperty("RpcGW");
        // A missing or blank RpcGW, including after a failed read, ends in a RuntimeException
        // rather than a null return.
        if (StringUtil.isBlank(gwurl)) {
            throw new RuntimeException("gwurl is blank，getgwUrlFromProerties error!");
        }
        return gwurl;
    }

    public static boolean isQrcodeUrl(String content) {
        String regex = "[^\\s]*\\.alipay\\.(net|com)[^\\s]*\\?[^\\s]*&token=[^\\s]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        // matches() requires the whole string to fit. There must be no whitespace, a host part
        // ending one of the two domains in the pattern, a '?', and later "&token=". So
        // "x.alipay.com/p?a=1&token=t" matches, while "...?token=t" as the first parameter does
        // not.
        return matcher.matches();
    }

    public static void startH5page(String url, Context context, String title) {
        Bundle param = new Bundle();

        H5Bundle bundle = new H5Bundle();
        param.putString("url", url);
        param.putBoolean("showTitleBar", true);
        // Same launch as startH5, but the toolbar, refresh, option menu and pull-down are off, the
        // caller's title goes in dt, and a new H5Plugin for this context is registered before the
        // page starts.
        param.putBoolean("showToolBar", false);
        param.putBoolean("showLoading", true);
        param.putBoolean("pullRefresh", false);
        param.putBoolean("showOptionMenu", false);
        param.putBoolean("canPullDown", false);
        param.putBoolean("readTitle", true);
        param.putString("bizScenario", "dawson_scenario");
        param.putString("dt", title);
        bundle.setParams(param);
        H5Service h5Service = (H5Service) (LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().findServiceByInterface(
                        H5Service.class.getName()));
        h5Service.getPluginManager().register(new H5Plugin(context));
        VIH5PluginRegisterHelper.addVIPlugin("Utils");
        h5Service.startPage(LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().findTopRunningApp(), bundle);
    }

    public static void startH5page(String url, Context context, String title, H5Plugin h5Plugin) {
        Bundle param = new Bundle();

        H5Bundle bundle = new H5Bundle();
        param.putString("url", url);
        param.putBoolean("showTitleBar", true);
        param.putBoolean("showToolBar", false);
        param.putBoolean("showLoading", true);
        param.putBoolean("pullRefresh", false);
        param.putBoolean("showOptionMenu", false);
        param.putBoolean("canPullDown", false);
        param.putBoolean("readTitle", true);
        param.putString("bizScenario", "dawson_scenario");
        param.putString("dt", title);
        bundle.setParams(param);
        H5Service h5Service = (H5Service) (LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().findServiceByInterface(
                        H5Service.class.getName()));
        // Registers the caller's plugin instance instead of creating a new one.
        h5Service.getPluginManager().register(h5Plugin);
        VIH5PluginRegisterHelper.addVIPlugin("Utils");
        h5Service.startPage(LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().findTopRunningApp(), bundle);
    }

    /**
     * 解析url,并返回参数
     */
    public static Bundle parsePlatformApi(String url) {
        Bundle bundle = new Bundle();
        // Empty input returns an empty Bundle, but a URL with any other prefix returns null, so
        // callers must handle both results.
        if (TextUtils.isEmpty(url)) {
            return bundle;
        }
        if (url.startsWith("alipayauth://platformapi/startApp") || url.startsWith("alipays://platformapi/startApp")) {
            Uri uri = Uri.parse(url);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            for (String s : queryParameterNames) {
                // For a repeated name, getQueryParameter returns only the first value. For
                // example, ?a=1&a=2 stores a as "1".
                String queryParameter = uri.getQueryParameter(s);
                bundle.putString(s, queryParameter);
            }
        } else {
            bundle = null;
        }
        return bundle;
    }

    /**
     * 关闭启动安全机制
     */
    public static void disableStartupSafeguard() {
        try {
            // Reached by reflection, so a missing class or method only prints a stack trace.
            // setStartupCrash(false) is invoked on the framework singleton that getInstance
            // returns.
            Class<?> startupSafeguardClass = Class.forName("com.alipay.mobile.quinox.startup.StartupSafeguard");
            Method getInstanceMethod = startupSafeguardClass.getMethod("getInstance");
            Object instance = getInstanceMethod.invoke(null);
            Method setStartupCrashMethod = startupSafeguardClass.getMethod("setStartupCrash", boolean.class);
            setStartupCrashMethod.setAccessible(true);
            setStartupCrashMethod.invoke(instance, false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
