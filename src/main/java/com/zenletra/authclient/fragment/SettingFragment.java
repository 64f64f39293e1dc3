/*
 * Builds the settings screen and keeps it in step with account, menu, push and biometric state.
 * onCreate registers a local broadcast receiver for four actions and creates an H5Plugin;
 * onCreateView then inflates the layout, binds the views, attaches an initially empty list
 * adapter, picks the logged-in or not-logged-in block from stored UserInfo rows, and wires click
 * listeners that open activities or web pages. Later changes arrive as broadcasts handled by
 * MainReceiver, which calls changelayout, showMyMenu, refreshes the adapter or re-renders the
 * unlock badge. The receiver stays registered from onCreate until onDestroy, and the handlers that
 * touch views assume onCreateView has already bound them.
 */
package com.zenletra.authclient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.mobile.antui.basic.AUToast;
import com.zenletra.authclient.R;
import com.zenletra.authclient.adapter.SetItemAdapter;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.MainOrmLiteSqliteOpenHelper;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.moudle.BioInfoManager;
import com.zenletra.authclient.moudle.SetItemBean;
import com.zenletra.authclient.push.PushCenter;
import com.zenletra.authclient.setting.AboutActivity;
import com.zenletra.authclient.setting.H5Activity;
import com.zenletra.authclient.setting.H5Plugin;
import com.zenletra.authclient.setting.MobileActivity;
import com.zenletra.authclient.setting.MobileListActivity;
import com.zenletra.authclient.setting.SafetyActivity;
import com.zenletra.authclient.setting.SettingActivity;
import com.zenletra.authclient.util.EnvInfoUtil;
import com.zenletra.authclient.util.NetUtil;
import com.zenletra.authclient.util.SharedPreferencesHelper;
import com.zenletra.authclient.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面
 */

public class SettingFragment extends Fragment implements SetItemAdapter.SetItemCallback {
    /**
     * Database helper taken from the OrmManager singleton; it serves both the UserInfo query in
     * onCreateView and the account lookup in changelayout.
     */
    private MainOrmLiteSqliteOpenHelper helper;
    private TextView tvmobile;
    /**
     * Rows from the UserInfo query; only the last one supplies the mobile number shown.
     */
    private List<UserInfo> listuserinfo;
    private LinearLayout rel_mobile, lin_logged, lin_nologged;
    private TextView currency_mobile;
    private TextView safety;
    private TextView currency_record;
    private TextView currency_help;
    private TextView currency_about;
    private TextView switch_mobile;
    private TextView currency_unlock;
    private FrameLayout fl_unlock;
    private ImageView iv_currency_unlock_notify;
    private TextView currency_othersetting;
    /**
     * Plugin passed when list items open web pages in click(); the help listeners prefer the host
     * activity's plugin instead.
     */
    public H5Plugin h5Plugin;
    private ListView listviewitem;
    private SetItemAdapter setItemAdapter;
    /**
     * Backing list shared with setItemAdapter; showMyMenu changes it in place so the adapter keeps
     * the same object, and click() indexes it by position.
     */
    private List<SetItemBean> setList;
    private SharedPreferencesHelper preferencesHelper;
    private LocalBroadcastManager localBroadcastManager;
    private MainReceiver mainReceiver;
    private IntentFilter intentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = OrmManager.getInstance().helper;
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        mainReceiver = new MainReceiver();
        intentFilter = new IntentFilter();
        // These action strings must match the ones senders use; MainReceiver compares them
        // ignoring case.
        intentFilter.addAction("action_change_layout");
        intentFilter.addAction("action_show_my_menu");
        intentFilter.addAction("action_deal_with_push");
        intentFilter.addAction("action_update_bio");
        // Registered here rather than in onCreateView, so broadcasts keep arriving until onDestroy
        // unregisters the receiver.
        localBroadcastManager.registerReceiver(mainReceiver, intentFilter);
        h5Plugin = new H5Plugin(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);


        View about = view.findViewById(R.id.aboutlayout);
        View help = view.findViewById(R.id.helplayout);


        currency_mobile = view.findViewById(R.id.currency_mobile);
        currency_record = view.findViewById(R.id.currency_record);
        fl_unlock = view.findViewById(R.id.fl_unlock);
        currency_unlock = view.findViewById(R.id.currency_unlock);
        iv_currency_unlock_notify = view.findViewById(R.id.iv_currency_unlock_notify);
        currency_othersetting = view.findViewById(R.id.currency_othersetting);
        lin_logged = view.findViewById(R.id.lin_logged);
        lin_nologged = view.findViewById(R.id.lin_nologged);
        currency_help = view.findViewById(R.id.currency_help);
        currency_about = view.findViewById(R.id.currency_about);

        tvmobile = view.findViewById(R.id.tvmobile);
        listviewitem = view.findViewById(R.id.listviewitem);
        rel_mobile = view.findViewById(R.id.lin_mobile);
        preferencesHelper = SharedPreferencesHelper.getSingleton(getActivity());
        setList = new ArrayList<>();
        // Passing this fragment as the SetItemCallback routes item taps back to click().
        setItemAdapter = new SetItemAdapter(getActivity(), setList, SettingFragment.this);
        listviewitem.setAdapter(setItemAdapter);
        try {
            // Picks the layout from stored users. No stored user shows the not-logged-in block.
            listuserinfo = helper.getDao(UserInfo.class).queryForAll();
            if (listuserinfo != null && listuserinfo.size() > 0) {
                lin_logged.setVisibility(View.VISIBLE);
                // The last row in query order is displayed; with three stored users, index 2 is
                // used. Only one block is made visible here, so the other keeps the visibility set
                // in the layout.
                tvmobile.setText(listuserinfo.get(listuserinfo.size() - 1).getMobileNoMask());
            } else {
                lin_nologged.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            // On a query failure neither block is made visible and the view is still returned.
            e.printStackTrace();
        }


        /**
         *help button
         */
        currency_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens help only when a network connection is present; otherwise a short toast
                // reports the disconnect.
                if (NetUtil.isNetworkConnected(getActivity())) {
                    String url;
                    // The locale check chooses which of the two help URLs is opened.
                    if (EnvInfoUtil.isZh()) {
                        url = "https://110.alipay.com/mobileOtp/ga/gaHelp.htm";
                    } else {
                        url = "https://ifcidentitycloudus.alipay.com/nac/home/common/help";
                    }
                    H5Plugin h5Plugin;
                    // Reuses the host activity's plugin when the host is a BaseFragmentActivity,
                    // else builds a new one bound to the current activity.
                    if (getActivity() instanceof BaseFragmentActivity) {
                        h5Plugin = ((BaseFragmentActivity) getActivity()).h5Plugin;
                    } else {
                        h5Plugin = new H5Plugin(getActivity());
                    }
                    Utils.startH5page(url, getActivity(), getActivity().getString(R.string.aboutdesc), h5Plugin);
                } else {
                    AUToast.showToastWithSuper(getActivity(), 0, getActivity().getString(R.string.net_disconnect_error), Toast.LENGTH_SHORT);
                }
            }
        });

        /**
         * certification record  button
         */
        currency_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), H5Activity.class);
                // Opens H5Activity with a fixed url extra and a title from string resources.
                intent.putExtra("url", "https://www.baidu.com");
                intent.putExtra("title", getString(R.string.key_0019));
                startActivity(intent);
            }
        });

        /**
         * about
         */
        currency_about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });

        /**
         * add mobile
         */
        rel_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MobileActivity.class);
                getActivity().startActivity(intent);
            }
        });


        currency_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SafetyActivity.class);
                startActivity(intent);
                // The notify flag is updated only when biometric info exists; the badge is
                // recomputed in onResume when this screen comes back.
                if (BioInfoManager.getInstance().hasBioInfoList()) {
                    //点击后更新通知状态
                    SharedPreferencesHelper.getSingleton(getActivity()).bioVerifyNotified();
                }
            }
        });
        // Sets the badge once right after binding so the first display reflects current state.
        this.renderUnlockNotify();
        currency_othersetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
            }
        });


        safety = view.findViewById(R.id.safety);
        safety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SafetyActivity.class);
                getActivity().startActivity(intent);
            }
        });


        switch_mobile = view.findViewById(R.id.switch_mobile);
        switch_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MobileListActivity.class);
                startActivity(intent);
            }
        });

        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(intent);
            }
        });

        //使用帮助

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same logic as the currency_help listener; keep both in step when changing
                // either.
                if (NetUtil.isNetworkConnected(getActivity())) {
                    String url;
                    if (EnvInfoUtil.isZh()) {
                        url = "https://110.alipay.com/mobileOtp/ga/gaHelp.htm";
                    } else {
                        url = "https://ifcidentitycloudus.alipay.com/nac/home/common/help";
                    }
                    H5Plugin h5Plugin;
                    if (getActivity() instanceof BaseFragmentActivity) {
                        h5Plugin = ((BaseFragmentActivity) getActivity()).h5Plugin;
                    } else {
                        h5Plugin = new H5Plugin(getActivity());
                    }
                    Utils.startH5page(url, getActivity(), getActivity().getString(R.string.aboutdesc), h5Plugin);
                } else {
                    AUToast.showToastWithSuper(getActivity(), 0, getActivity().getString(R.string.net_disconnect_error), Toast.LENGTH_SHORT);
                }
            }
        });

        return view;
    }

    /**
     * The badge is shown only when biometric info exists and the stored preference says to notify;
     * any other case hides it with GONE. The null check skips the work when the badge view has not
     * been bound.
     */
    private void renderUnlockNotify() {
        if (null != this.iv_currency_unlock_notify) {
            if (BioInfoManager.getInstance().hasBioInfoList() && SharedPreferencesHelper.getSingleton(this.getActivity()).isBioVerifyNotify()) {
                this.iv_currency_unlock_notify.setVisibility(View.VISIBLE);
            } else {
                this.iv_currency_unlock_notify.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 切换登录/未登录布局
     */
    public void changelayout() {
        // Shows the logged-in block first and reverts to the not-logged-in block if no UserInfo is
        // found for the stored account.
        lin_logged.setVisibility(View.VISIBLE);
        lin_nologged.setVisibility(View.GONE);
        UserInfo userInfo = Utils.getUserInfo(helper, preferencesHelper.getNacAccount());
        if (userInfo != null) {
            tvmobile.setText(userInfo.getMobileNoMask());
        } else {
            lin_logged.setVisibility(View.GONE);
            lin_nologged.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void click(View v) {
        // The item position is read from the tapped view's tag; the cast needs an Integer tag and
        // the position must lie within setList.
        int itemposition = (int) v.getTag();
        SetItemBean bean = setList.get(itemposition);
        Utils.startH5page(bean.getRendUrl(), this.getActivity(), bean.getTitle(), h5Plugin);
        // Clears the admin notify flag and broadcasts action_deal_with_push; this fragment's own
        // receiver gets it and refreshes the adapter so the rows redraw.
        PushCenter.getInstance().setHasEworkAdminNotify(false);
        Intent intent = new Intent("action_deal_with_push");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 展示我的应用列表
     */
    public void showMyMenu(List<SetItemBean> setItemBeanList) {
        // Clearing and refilling keeps the list object the adapter holds; a null argument makes
        // addAll throw NullPointerException.
        setList.clear();
        setList.addAll(setItemBeanList);
        setItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.renderUnlockNotify();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        localBroadcastManager.unregisterReceiver(mainReceiver);
    }


    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // equalsIgnoreCase returns false for a null action, so an intent without an action
            // matches no branch and is ignored.
            if ("action_change_layout".equalsIgnoreCase(action)) {
                changelayout();
            } else if ("action_show_my_menu".equalsIgnoreCase(action)) {
                // The extra must be a serialized List of SetItemBean; the cast is unchecked, and a
                // missing extra yields null, which showMyMenu passes on to addAll.
                List<SetItemBean> setItemBeans = (List<SetItemBean>) intent.getSerializableExtra("setItemBeanList");
                showMyMenu(setItemBeans);
            } else if ("action_deal_with_push".equalsIgnoreCase(action)) {
                // Guards against the adapter not yet existing, since it is created only in
                // onCreateView.
                if (setItemAdapter != null) {
                    setItemAdapter.notifyDataSetChanged();
                }
            } else if ("action_update_bio".equalsIgnoreCase(action)) {
                SettingFragment.this.renderUnlockNotify();
            }
        }
    }

}
