/*
 * Binds SetItemBean rows to a settings list, showing each title and a notify badge. The badge
 * appears only when PushCenter reports a pending admin notification and the title contains "工牌";
 * every other case hides it, so recycled rows lose it. Taps on the title text go through onClick
 * to the SetItemCallback, with the row position stored in the text view's tag.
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
import com.zenletra.authclient.moudle.SetItemBean;
import com.zenletra.authclient.push.PushCenter;

import java.util.List;

public class SetItemAdapter extends BaseAdapter implements View.OnClickListener {


    List<SetItemBean> itemList;
    Context context;
    LayoutInflater mInflater;
    private SetItemCallback mCallback;//回调函数

    public interface SetItemCallback {
        public void click(View v);
    }


    @Override
    public void onClick(View view) {
        mCallback.click(view);
    }

    public SetItemAdapter(Context context, List<SetItemBean> mList,SetItemCallback callback) {
        this.context = context;
        this.itemList = mList;
        mCallback = callback;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            //引入自定义标题单元格的布局
            convertView = mInflater.inflate(R.layout.set_adapter_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.inem_id = convertView.findViewById(R.id.inem_id);
            viewHolder.iv_item_notify = convertView.findViewById(R.id.iv_item_notify);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SetItemBean bean = itemList.get(position);
        viewHolder.inem_id.setText(bean.getTitle());

        // When the notification flag is set, an empty or null title hides the badge before
        // contains is tried.
        if(PushCenter.getInstance().isHasEworkAdminNotify()){
            if(!TextUtils.isEmpty(bean.getTitle())){
                if( bean.getTitle().contains("工牌")){
                    viewHolder.iv_item_notify.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.iv_item_notify.setVisibility(View.GONE);
                }
            }else{
                viewHolder.iv_item_notify.setVisibility(View.GONE);
            }
        }else{
            viewHolder.iv_item_notify.setVisibility(View.GONE);
        }


        viewHolder.inem_id.setOnClickListener(this);
        // This is set on every bind because a recycled view would otherwise carry the position of
        // the row it showed before.
        viewHolder.inem_id.setTag(Integer.valueOf(position));

        return convertView;
    }

    public class ViewHolder {
        TextView inem_id;
        ImageView iv_item_notify;
    }


}
