/*
 * Builds the list of OTP accounts for the user whose NAC account is stored in shared preferences.
 * getLocalOtpList looks up that user through the ORM helper and parses the user's stored JSON
 * array string with fastjson into UnifyIDBean objects. It keeps those that pass isValid and copies
 * each into a plain OtpItem. Any exception is printed and whatever list was built so far is
 * returned, so callers always get a list rather than an error.
 */
package com.zenletra.authclient.otp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenletra.authclient.base.ApplicationRef;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.UnifyIDBean;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class OtpHandler {
    public OtpHandler() {
    }

    /**
     * Returns an empty list when no user record matches the stored account.
     */
    public List<OtpItem> getLocalOtpList() {
        List<OtpItem> otpItemList = new ArrayList<OtpItem>();
        try {
            otpItemList.clear();
            SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getSingleton(ApplicationRef.getInstance().getAppContext());
            MainOrmLiteSqliteOpenHelper helper = OrmManager.getInstance().helper;
            UserInfo userInfo = Utils.getUserInfo(helper, preferencesHelper.getNacAccount());
            if (userInfo != null) {

                String jsonuninfy = userInfo.getUninfyString();
                JSONArray jsonArrayUninfy = JSON.parseArray(jsonuninfy);

                List<UnifyIDBean> unifyIDBeanList = new ArrayList<UnifyIDBean>();
                for (int i = 0; i < jsonArrayUninfy.size(); i++) {

                    JSONObject jsonObject = jsonArrayUninfy.getJSONObject(i);

                    UnifyIDBean unifyIDBean = new UnifyIDBean();
                    unifyIDBean.setUnify_id(jsonObject.getString("unify_id"));
                    unifyIDBean.setOtp_seed(jsonObject.getString("otp_seed"));
                    unifyIDBean.setOtp_token(jsonObject.getString("otp_token"));
                    unifyIDBean.setMobile(jsonObject.getString("mobile"));
                    unifyIDBean.setAccount_image_url(jsonObject.getString("account_image_url"));

                    // Beans failing isValid are dropped before conversion, so the second loop only
                    // sees accepted entries.
                    if (unifyIDBean.isValid()) {
                        unifyIDBeanList.add(unifyIDBean);
                    }
                }

                for (int i = 0; i < unifyIDBeanList.size(); i++) {
                    OtpItem otpItem = new OtpItem();
                    otpItem.otp = unifyIDBeanList.get(i).getOtp_seed();
                    otpItem.account = unifyIDBeanList.get(i).getMobile();
                    otpItem.unify_id = unifyIDBeanList.get(i).getUnify_id();
                    otpItem.accountImageUrl = unifyIDBeanList.get(i).getAccount_image_url();
                    otpItem.otp_token = unifyIDBeanList.get(i).getOtp_token();
                    otpItemList.add(otpItem);
                    // Only a seed equal to the empty string is removed again; a null seed does not
                    // match and stays in the list.
                    if ("".equals(otpItem.otp)) {
                        otpItemList.remove(otpItem);
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return otpItemList;

    }

    /**
     * Field holder for one account row: otp carries the seed, account the mobile number, and
     * otp_token the token string from the same JSON entry.
     */
    public static class OtpItem {
        public String otp;
        public String account;
        public String unify_id;
        public String accountImageUrl;
        public String otp_token;
    }
}
