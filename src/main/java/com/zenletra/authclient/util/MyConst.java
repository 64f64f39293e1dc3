/*
 * Holds shared constants: broadcast action names, system command codes, authorization result
 * codes, Handler message "what" values for email verification, bundle and extra keys, and
 * gesture-password preference keys.
 */
package com.zenletra.authclient.util;

public class MyConst {

    public static final String ACTION_CHANGE_LAYOUT = "action_change_layout";//直接切换不确定的页面布局,数据用bundle传递
    public static final String ACTION_INIT_OTP = "action_init_otp";//初始化OTP口令
    public static final String ACTION_PUSH_MSG = "action_push_msg";//push消息
    public static final String ACTION_NET_CHANGED = "action_net_changed";
    public static final String ACTION_FINISH = "action_finish";                 //发广播关闭所有的Activity
    public static final String ACTION_DEAL_WITH_PUSH = "action_deal_with_push";
    public static final String ACTION_QUICK_COMMAND = "action_quick_command";
    public static final String ACTION_SHOW_MY_MENU = "action_show_my_menu";
    public static final String ACTION_UPDATE_USER = "action_update_user";//刷新用户资料
    public static final String ACTION_UPDATE_BIO = "action_update_bio";//刷新生物开通
    public static final String ACTION_SWITCH = "action_switch";//界面切换
    /**
     * The broadcast string is "action_reg_account_finish"; senders and receivers must match this
     * value and not one inferred from the constant's name.
     */
    public static final String ACTION_UNREG_ACCOUNT = "action_reg_account_finish";
    public static final String ACTION_BIO_OPEN_CLOSE = "action_bio_open_close";
    public static final String SYS_ERROR_CODE = "2001";
    public static final String ACTION_SEND_FROM = "from";
    public static final String ACTION_SEND_FROM_MOBILE = "MobileList";


    /**
     * 系统通信命令码
     */
    public static final String INTER_REGISTER_ASK_SEED = "0x0102";//拿种子
    /**
     * Command codes are strings that look like hex numbers; they are compared as text and never
     * parsed as numbers.
     */
    public static final String INTER_BIND_OTP = "0x0010";
    public static final String INTER_MODULE_EMAIL = "otpEmail";
    public static final String INTER_VERIFY_EMAIL = "VERIFY";
    public static final String INTER_VIEW_EMAIL = "VIEW";


    /**
     * 授权结果码
     */
    public static final String AUTH_CODE_OK = "1";
    /**
     * Result codes are strings, and this group defines no "3".
     */
    public static final String AUTH_CODE_CANCEL = "2";
    public static final String AUTH_CODE_CLOSE = "4";

    /**
     * msg
     */
    public static final String PUSH_CONTENT = "pushContent";

    /**
     * msg what
     */
    public static final int MSG_EMAIL_VERIFY_FAIL = 1;
    /**
     * The four values are distinct, so a Handler can switch on msg.what to tell fail, fail with no
     * retry, success and resend apart.
     */
    public static final int MSG_EMAIL_VERIFY_FAIL_CAN_NOT_TRY = 2;
    public static final int MSG_EMAIL_VERIFY_SUCCESS = 3;
    public static final int MSG_EMAIL_VERIFY_RESEND = 4;
    public static final String AUTH_PAGE_CONTENT = "auth_page_content";
    public static final String IS_AUTH_OK = "is_auth_ok";

    /**
     * key
     */
    public static String GESTRUE_PWD_KEY = "gestrue_pwd_key";
    /**
     * Unlike the other constants, these keys are not final, so any code can reassign them at
     * runtime, which changes the key used by every later read and write.
     */
    public static String GESTRUE_IS_LIVE = "gestrue_is_live";
    public static String GESTRUE_HAS_INPUT_PWD = "gestrue_has_input_pwd";
}
