/*
 * Central settings: endpoint addresses picked by the debug or online flag, action and tracking
 * code strings, screen entry codes, and a small instance API over the private SharedPreferences
 * file "stateinfo". The getters and the setter need an instance built with a context, and that
 * constructor also fills the static commands map.
 */
package com.zenletra.authclient.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenletra.authclient.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    private Context context;
    public static boolean isPre = false;//是否是预发布
    public static final String HELPURL = "https://110.alipay.com/mobileOtp/ga/gaHelp.htm";
    public static final String HELPURL_EN = "https://ifcidentitycloudus.alipay.com/nac/home/common/help";
    /**
     * Fixed once at class initialization from MyApplication.isDebug; changing that flag later
     * changes neither this value nor H5_GA_HELP_URL.
     */
    public static final String URL = MyApplication.isDebug ? "http://securitycenter.stable.example/" : "https://110.alipay.com";
    public static boolean isOnline = true;

    /**
     * Unlike the final URLs, isOnline is read on each call, so setting it to false switches the
     * gateway for every later call.
     */
    public static String GWURL() {
        return isOnline ? "https://mobilegw.alipay.com/mgw.htm" : "http://mobilegw.dev.example/mgw.htm";
    }

    public static String IGWURL() {
        return isOnline ? "https://iclientgw.alipay.com/imgw.htm" : "http://iclientgw.test.example/imgw.htm";
    }


    public static final String H5_GA_HELP_URL = MyApplication.isDebug ? "http://securitycenter.stable.example" : "https://110.alipay.com";


    public static final String ACTION_POINT = "0x0101";
    public static final String ACTION_INSTALL_FROM_H5 = "0x0020";

    public static final int ENTER_SPLASH = 1001;//闪屏页
    public static final int ENTER_UNABILE = 1002;//开启指纹
    public static final int ENTER_MAIN = 1003;//主页
    public static final int ENTER_MOTIFY = 1004;//修改安全问题

    public static final String KEY_SHOW_INSTALL = "show_install";

    //埋点
    public static final String BURIALPOINT_ACTION_LOGIN = "1091100";
    public static final String BURIALPOINT_ACTION_LIVING = "1091200";
    public static final String BURIALPOINT_ACTION_GES = "1091400";
    public static final String BURIALPOINT_ACTION_SWITCH_ACCOUNT = "1091300";
    public static final String BURIALPOINT_ACTION_LOGOUT = "1091500";

    //命令行
    public static final String ACTION_BIO_MENU = "0x4001";
    /**
     * BaseFragmentActivity matches this ignoring case when it dispatches a command.
     */
    public static final String ACTION_AUTH_PAGE = "0x5001";//消息通知或者认证页
    public static final String ACTION_QUICK_CONFIRM = "0x4002";//快速认证
    public static final String ACTION_SWITCH_ACCOUNT = "0x0007";//切换账号，激活页
    public static final String ACTION_DAILY_LIVING = "0x0005";//日常生活，激活页
    public static final String ACTION_LOGIN = "0x0006";//登录，激活页
    public static final String ACTION_FORGET = "0x0008";//忘记密码
    public static final String ACTION_SIGNOUT = "0x0009";//登出



    /**
     * Static and mutable, so it is shared by all instances; the constructor puts its entry each
     * time it runs.
     */
    public static Map<String, String> commands = new HashMap<>();

    private final String FILENAME = "stateinfo";

    public AppConfig(Context context) {
        // 01 激活页
        commands.put("01", "0x5001");//激活页
        this.context = context;

    }

    //get
    public String getStringValue(String key, String d) {
        SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getString(key, d);
    }

    /**
     * Returns the default d when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds a non-boolean value.
     */
    public boolean getBooleanValue(String key, boolean d) {
        SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, d);
    }

    //set
    public void setStringValue(String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes to storage synchronously on the calling thread; its boolean result is not
        // checked.
        editor.commit();
    }
}
