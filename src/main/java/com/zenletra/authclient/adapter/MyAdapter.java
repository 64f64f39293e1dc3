/*
 * Binds a list of UserInfo rows to a list view. A row with a non-empty temp title is drawn as a
 * shorter, disabled grey heading, and any other row as an account showing its masked mobile
 * number. The account whose nac account equals the one stored in SharedPreferencesHelper gets a
 * checkmark, but in check mode a delete icon shows instead. Delete and sign-out taps pass through
 * onClick to the single Callback, with the row position in the view's tag.
 */
package com.zenletra.authclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletra.authclient.R;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.util.SharedPreferencesHelper;

import java.util.List;

public class MyAdapter extends BaseAdapter implements View.OnClickListener {


    List<UserInfo> userList;
    Context context;
    LayoutInflater mInflater;

    private int selectPosition;
    private Callback mCallback;
    private boolean isCheck = false;
    private boolean isout = false;//是否显示退出


    @Override
    public void onClick(View view) {
        mCallback.click(view);
    }

    public interface Callback {
        public void click(View v);
    }

    public MyAdapter(Context context, List<UserInfo> mList, boolean ischeck, Callback callback, boolean isout) {
        this.context = context;
        this.userList = mList;
        this.isCheck = ischeck;
        this.isout = isout;
        mCallback = callback;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A change to check mode or sign-out visibility only shows once rows are bound again, for
     * example after notifyDataSetChanged.
     */
    public void setCheckBoolean(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void setCheckout(boolean isout) {
        this.isout = isout;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            //引入自定义标题单元格的布局
            convertView = mInflater.inflate(R.layout.adapter_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.mobile = convertView.findViewById(R.id.id_mobile);
            viewHolder.select = convertView.findViewById(R.id.id_select);
            viewHolder.outaccount = convertView.findViewById(R.id.outaccount);
            viewHolder.imgdelete = convertView.findViewById(R.id.imgdelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Height is converted from dp by multiplying by screen density and adding 0.5 before
        // truncating: at density 2.0 a heading row is 32.5*2+0.5=65.5, so 65 px, and an account
        // row is 47*2+0.5=94.5, so 94 px.
        if (TextUtils.isEmpty(userList.get(position).getTempTitle())) {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            if (lp != null) {
                lp.height = (int) ((47 * convertView.getResources().getDisplayMetrics().density) + 0.5f);
                convertView.setLayoutParams(lp);
            }
            convertView.setEnabled(true);
            viewHolder.mobile.setTextColor(convertView.getResources().getColor(R.color.black_text));
            viewHolder.mobile.setText(userList.get(position).getMobileNoMask());
        } else {
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            if (lp != null) {
                lp.height = (int) ((32.5 * convertView.getResources().getDisplayMetrics().density) + 0.5f);
                convertView.setLayoutParams(lp);
            }
            convertView.setEnabled(false);
            viewHolder.mobile.setTextColor(convertView.getResources().getColor(R.color.gravy_text));
            viewHolder.mobile.setText(userList.get(position).getTempTitle());
        }
        UserInfo userInfo = userList.get(position);
        SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getSingleton(context);
        String nacAccount = preferencesHelper.getNacAccount();
        // Both branches set the image, so a recycled row never keeps a checkmark from the position
        // it showed before.
        if (nacAccount.equals(userInfo.getNacAccount())) {
            viewHolder.select.setImageResource(R.mipmap.item_checkbox);
        } else {
            viewHolder.select.setImageDrawable(null);
        }

        // In check mode the checkmark is cleared even on the current account's row, leaving only
        // the delete icon.
        if (!isCheck) {
            viewHolder.imgdelete.setVisibility(View.GONE);
        } else {
            viewHolder.select.setImageDrawable(null);
            viewHolder.imgdelete.setVisibility(View.VISIBLE);
        }

        if (isout) {
            viewHolder.outaccount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.outaccount.setVisibility(View.GONE);
        }

        viewHolder.imgdelete.setOnClickListener(this);
        // The tag is reset on every bind because views are recycled; otherwise it would report the
        // position the view held earlier.
        viewHolder.imgdelete.setTag(Integer.valueOf(position));
        viewHolder.imgdelete.setId(R.id.imgdelete);

        viewHolder.outaccount.setOnClickListener(this);
        viewHolder.outaccount.setTag(Integer.valueOf(position));
        viewHolder.outaccount.setId(R.id.outaccount);

        return convertView;
    }

    public class ViewHolder {

        TextView mobile;
        ImageView select;
        TextView outaccount;
        ImageView imgdelete;
    }


}
