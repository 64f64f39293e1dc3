/*
 * Shows the one-time codes from the hosting activity's OtpHandler in a list, with a countdown
 * progress bar for each row over a shared 30-second window. getOtpData builds the row data in
 * onCreateView, and OtpAdapter binds it, giving each newly inflated row a ViewHolder whose
 * background thread ticks every 50 ms and swaps the code on the UI thread when the window rolls
 * over. Local broadcasts arrive at MainReceiver: "action_push_msg" shows a clickable notice bar,
 * and "action_init_otp" posts ADD_OTP to OtpFragmentHandler, which rebuilds mItemData and
 * refreshes the adapter. Row threads stop when the static isRunning flag is cleared in onDestroy,
 * or when mListView no longer matches the list they started with.
 */
package com.zenletra.authclient.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.CutScaleType;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.load.DisplayImageOptions;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.zenletra.authclient.AuthMainActivity;
import com.zenletra.authclient.R;
import com.zenletra.authclient.otp.OtpHandler;
import com.zenletra.authclient.util.Utils;
import com.zenletra.authclient.view.DancingNumberView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OtpFragment extends Fragment{
	/**
	 * Taken from the hosting AuthMainActivity in onCreateView; both getOtpData and the ADD_OTP
	 * handler read the local list from it.
	 */
	public OtpHandler mOtpHandler;
	private LocalBroadcastManager localBroadcastManager;
	public TextView tvnotice;
	public ImageView imgNotice;
	private MainReceiver mainReceiver;
	/**
	 * Created along with the fragment, but it only gets its fragment reference from setOtpFragment
	 * in onCreateView.
	 */
	public OtpFragmentHandler handler = new OtpFragmentHandler();
	public static final int ADD_OTP = 100;
	public static final int REFRESH_OTP = 101;

	// listView; each row's progress thread runs while the list it was started for is this one
	private volatile ListView mListView;
	/**
	 * Shared row data: built in onCreateView, cleared and refilled by the handler, read by the
	 * adapter and, by position, by the row threads' UI runnables.
	 */
	private List<OtpItemData> mItemData;
	private OtpAdapter mOtpAdapter;

	/**
	 * Being static, it is shared by every instance of this fragment and every row thread, so
	 * onDestroy of any instance ends all running loops until the next onStart.
	 */
	private static volatile boolean isRunning = true;

	private IntentFilter intentFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		mainReceiver = new MainReceiver();
		intentFilter = new IntentFilter();
		//监听推送后的消息
		intentFilter.addAction("action_push_msg");
		intentFilter.addAction("action_init_otp");
		// Registered here and unregistered in onDestroy, so the receiver lives across view
		// recreations, not just one view.
		localBroadcastManager.registerReceiver(mainReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The cast requires the host activity to be AuthMainActivity.
		mOtpHandler = ((AuthMainActivity)getActivity()).getOtpHandler();
		handler.setOtpFragment(this);
		View rootView = inflater.inflate(R.layout.fragment_otp, container, false);

		tvnotice = rootView.findViewById(R.id.tvnotice);
		imgNotice = rootView.findViewById(R.id.imgNotice);

		mListView = rootView.findViewById(R.id.listView);
		// Must be filled before the adapter is attached, because getCount reads mItemData
		// directly.
		mItemData = getOtpData();
		mOtpAdapter = new OtpFragment.OtpAdapter(getActivity(), this);
		mListView.setAdapter(mOtpAdapter);

		return rootView;
	}

	/**
	 * 通过消息推送展示通知栏
	 */
	public void showNotice(final String linkUrl, String showMsg, final String noticelinkUrl, String showNotice){
		tvnotice.setVisibility(View.VISIBLE);
		tvnotice.setText(showMsg);
		// Only the exact string "true" shows the icon; any other value, including null, hides it.
		if("true".equals(showNotice)){
			imgNotice.setVisibility(View.VISIBLE);
		}else{
			imgNotice.setVisibility(View.GONE);
		}

		// Clicking the text hides the notice and opens linkUrl; clicking the icon opens
		// noticelinkUrl and leaves the notice shown.
		tvnotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvnotice.setVisibility(View.GONE);
				Utils.startH5(linkUrl);
			}
		});

		//点击图标加载noticelinkUrl
		imgNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.startH5(noticelinkUrl);
			}
		});
	}

	/**
	 * Null becomes "", and a 6-character code is split with a space, e.g. "123456" becomes "123
	 * 456"; any other length is returned unchanged.
	 */
	public static String formateOtp(String otpStr){
		String result = otpStr == null ? "" : otpStr;
		if(otpStr != null && otpStr.length() == 6){
			String before = otpStr.substring(0,3);
			String last = otpStr.substring(3);
			result = before + " " + last;
		}
		return result;
	}

	private List<OtpItemData> getOtpData() {

		List<OtpHandler.OtpItem> otpItemList = mOtpHandler.getLocalOtpList();
		List<OtpItemData> otpDataList = new ArrayList<>();

		// One entry per OtpItem, in the same order, each with the code formatted and the default
		// icon.
		for(int i=0;i<otpItemList.size();i++) {
			OtpItemData tempData = new OtpItemData();
			tempData.account = otpItemList.get(i).account;
			tempData.dynamicCode = formateOtp(otpItemList.get(i).otp);
			tempData.token = otpItemList.get(i).otp_token;
			tempData.icon = getResources().getDrawable(R.mipmap.otp_icon);
			tempData.accountImageUrl=  otpItemList.get(i).accountImageUrl;
			tempData.unify_id = otpItemList.get(i).unify_id;
			otpDataList.add(tempData);
		}
		return otpDataList;
	}

    /**
     * 获取服务
     */
    public <T> T getService(Class<?> serviceInterface) {
        // Looks the service up by the interface's full class name; the unchecked cast means a type
        // mismatch only surfaces where the result is assigned, and callers must handle a null
        // result.
        return (T) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(serviceInterface.getName());
    }

	@Override
	public void onStart() {
		super.onStart();
		isRunning = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Once this is null, each row thread's listView == fragment.mListView test fails, so the
		// thread exits on its next tick.
		mListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		localBroadcastManager.unregisterReceiver(mainReceiver);
		// 移除所有消息
		handler.removeCallbacksAndMessages(null);
	}

	private class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_push_msg".equalsIgnoreCase(action)) {
				String linkUrl = intent.getStringExtra("linkUrl");
				String showMsg = intent.getStringExtra("showMsg");
				String noticelinkUrl = intent.getStringExtra("noticelinkUrl");
				String showNotice = intent.getStringExtra("showNotice");

				//在通知栏显示通知
				showNotice(linkUrl, showMsg, noticelinkUrl,showNotice);
			} else if ("action_init_otp".equalsIgnoreCase(action)){
				// Deferred through the handler's queue instead of rebuilding the list inside
				// onReceive.
				handler.sendEmptyMessage(ADD_OTP);
			}
		}

	}

	public static class OtpItemData{
		public String account;
		public String dynamicCode;
		public String token;
		public Drawable icon;
		public String accountImageUrl;
		public String unify_id;
	}

	/**
	 * Holds one row's views plus its own copy of the current time window [codeStart, codeEnd) and
	 * the thread that animates the row.
	 */
	public static class ViewHolder {
		private OtpHandler otpHandler;
		/**
		 * The progress bar runs from 1000 (window just started) down to 0 (window over).
		 */
		private final int MAXPROGRESS = 1000;
		private final int PERIOD = 30;
		private long progress = MAXPROGRESS;
		private Thread thread;
		public ImageView img;
		// 账户名
		public TextView title;
		// 同步码
		public TextView info;
		public ProgressBar progressBar;

		public String token;
		public long codeStart;
		public long codeEnd;
		private Activity activity;
		private OtpFragment fragment;
		/**
		 * Makes the low-time drawable get set once per window rather than on every 50 ms tick.
		 */
		private boolean lastProcess = false;
		/**
		 * Rewritten by getView each time this recycled holder is bound; the rollover runnable uses
		 * it to find the row's current item.
		 */
		public int position;

		public ViewHolder(Activity activity,OtpFragment fragment) {
			this.activity = activity;
			this.fragment = fragment;
			otpHandler = ((AuthMainActivity) activity).getOtpHandler();
			resetCode();
		}

		/**
		 * 重置同步码
		 */
		private void resetCode() {
			long curTime = System.currentTimeMillis();
			long period = PERIOD;
			long codePeriod = curTime / 1000 / period;
			// Integer division floors to a 30-second boundary: at 1,000,045,000 ms, 1,000,045 / 30
			// = 33,334, giving codeStart 1,000,020,000 and codeEnd 1,000,050,000, the same
			// boundaries for every row.
			codeStart = codePeriod * 1000 * period;
			codeEnd = (codePeriod + 1) * 1000 * period;
		}

		public void startProgress() {
			progressBar.setMax(MAXPROGRESS);
			// Captures the list in use now, so a thread left over from a destroyed view stops once
			// a new list or null replaces it.
			final ListView listView = fragment.mListView;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (isRunning && listView == fragment.mListView) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// An interrupt is only logged; the loop keeps running until its own
							// condition fails.
							e.printStackTrace();
						}
						long curTime = System.currentTimeMillis();

						Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");

						if (curTime >= codeEnd) {
							// Resets the window first, so the progress computed below measures
							// against the new window.
							resetCode();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The check guards against the list having shrunk through
									// ADD_OTP since this row was bound.
									if(position < fragment.mItemData.size()) {
										String tempotp = fragment.mItemData.get(position).dynamicCode;
										// Requires the row's code view in the layout to be a
										// DancingNumberView.
										info.setText(formateOtp(Utils.getotp(tempotp, activity)));
										((DancingNumberView) info).dance(pattern);
										progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_color));
									}
								}
							});
						}

						// Remaining share of the window, scaled to 1000: with 6,000 ms left of
						// 30,000, (6000 × 1000) / 30000 = 200.
						progress = (codeEnd - curTime) * MAXPROGRESS / (codeEnd - codeStart);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress((int) progress);
								// Below 120 means less than 3.6 s of the 30 s window remain
								// (120/1000 × 30 s).
								if (progress < 120) {
									if(!lastProcess) {
										progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_color_2));
										lastProcess = true;
									}
								} else {
									lastProcess = false;
								}
							}
						});
					}
				}
			});

			thread.start();
		}
	}

	public class OtpAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private Activity mActivity;
		private OtpFragment mFragment;

		private OtpAdapter(Activity activity, OtpFragment fragment) {
			super();
			mInflater = LayoutInflater.from(activity);
			mActivity = activity;
			mFragment = fragment;
		}

		@Override
		public int getCount() {
			// Reads the fragment's live list, so every change to mItemData must be followed by
			// notifyDataSetChanged.
			return mItemData.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A holder and its thread are created only for a newly inflated view; recycled views
			// keep theirs, so there is one thread per row view rather than per item.
			if (convertView == null) {
				viewHolder = new ViewHolder(mActivity, mFragment);
				convertView = mInflater.inflate(R.layout.otp_list_item, null);
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.imageView3);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.textView3);
				viewHolder.info = (TextView) convertView
						.findViewById(R.id.textView4);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				convertView.setTag(viewHolder);
				// Started only after progressBar is assigned, because startProgress calls setMax
				// on it.
				viewHolder.startProgress();
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.position = position;

			// With no image URL, the default icon is used as the background; otherwise the
			// background is cleared and the image is loaded into the view, which keeps its
			// previous image if the service is not found.
			if (TextUtils.isEmpty(mItemData.get(position).accountImageUrl)) {
				viewHolder.img.setBackgroundDrawable(mItemData.get(position).icon);
				viewHolder.img.setImageDrawable(null);
			} else {
				viewHolder.img.setBackgroundDrawable(null);
				MultimediaImageService multimediaImageService = getService(MultimediaImageService.class);
				if(multimediaImageService!=null) {
					DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
					DisplayImageOptions displayImageOptions = builder.imageScaleType(CutScaleType.NONE).showImageOnLoading(null).build();
					multimediaImageService.loadImage(mItemData.get(position).accountImageUrl, viewHolder.img, displayImageOptions, null, "mm-otp");
				}
			}
			viewHolder.title.setText(mItemData.get(position).account);

			String tempotp = mItemData.get(position).dynamicCode;
			// Shows the stored code after passing it through Utils.getotp and formateOtp, the same
			// path the row thread uses at rollover.
			viewHolder.info.setText(formateOtp(Utils.getotp(tempotp,mActivity)));
			viewHolder.token = mItemData.get(position).token;

			return convertView;
		}
	}

	/**
	 * 本handler核心功能：通过handler来更新UI；
	 * 通过弱引用持有fragment。
	 */
	public static class OtpFragmentHandler extends Handler {
		public WeakReference<OtpFragment> otpFragment ;   //WeakReference意思就是一旦虚拟机进行回收就会释放

		public void setOtpFragment(OtpFragment otpFragment){
			this.otpFragment = new WeakReference<OtpFragment>(otpFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case ADD_OTP: {
					// If the fragment has already been collected, the message is ignored.
					if(otpFragment.get() != null){
						List<OtpHandler.OtpItem> otpItemList = otpFragment.get().mOtpHandler.getLocalOtpList();
						//放置otp
						if( otpItemList.size() > 0){
							otpFragment.get().mItemData.clear();
							OtpItemData otpItemData = null;
							for(int i=0; i < otpItemList.size(); i++){
								otpItemData = new OtpItemData();
								otpItemData.dynamicCode = formateOtp(otpItemList.get(i).otp);
								otpItemData.token = otpItemList.get(i).otp_token;
								otpItemData.account = otpItemList.get(i).account;
								otpItemData.unify_id = otpItemList.get(i).unify_id;
								otpItemData.icon = otpFragment.get().getResources().getDrawable(R.mipmap.otp_icon);
								otpItemData.accountImageUrl = otpItemList.get(i).accountImageUrl;
								otpFragment.get().mItemData.add(otpItemData);
								otpFragment.get().mOtpAdapter.notifyDataSetChanged();
								LoggerFactory.getTraceLogger().info("OtpFragment_handleMessage_end", "index=" + i);
							}
						}else{
							//清空页面otp
							otpFragment.get().mItemData.clear();
							otpFragment.get().mOtpAdapter.notifyDataSetChanged();
						}
					}
				}
                break;
                default:
                    break;
			}
		}
	}
}
