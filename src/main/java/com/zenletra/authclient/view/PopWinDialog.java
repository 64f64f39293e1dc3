/*
 * Inflates the alert_dialog layout once in the constructor, fills its title and list, and sets the
 * popup to full width, content height, focusable and closable by an outside touch. showAtLocation
 * and dismiss work as a pair. Showing lowers the host window's alpha to 0.5 and dismissing sets it
 * back to 1, but only when the Context passed in is an Activity. A row tap and the cancel button
 * both go through dismiss, so they restore the alpha too.
 */
package com.zenletra.authclient.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenletra.authclient.R;
import com.zenletra.authclient.adapter.DialogAdapter;

import java.util.List;

/**
 * A popup with a title, one row per item and a cancel button. Tapping a row reports its position
 * and text to the ReturnType, then closes; cancel or a tap outside closes without a callback.
 */
public class PopWinDialog extends PopupWindow {

    public interface ReturnType {
        void getCallback(int position, String item);
    }

    /**
     * Kept only so setBackgroundAlpha can reach the host Activity's window.
     */
    private final Context context;

    public PopWinDialog(Context context, final List<String> items, String title, final ReturnType returnType) {
        super(context);
        this.context = context;
        // Inflated without a parent, so the popup's size comes from setWidth and setHeight below.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        TextView itemTitle = view.findViewById(R.id.itemTitle);
        ListView listview = view.findViewById(R.id.listview);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        itemTitle.setText(title);
        listview.setAdapter(new DialogAdapter(context, items));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Closes before the callback, so the window is back at full alpha when the
                // callback runs.
                dismiss();
                // With a null ReturnType a row tap only closes the popup.
                if (returnType != null) {
                    returnType.getCallback(position, parent.getItemAtPosition(position).toString());
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable, even this fully transparent one, is what lets PopupWindow close
        // on an outside touch on older platform versions.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Dims only after the window is shown, so a failing show leaves the host window as it was.
        setBackgroundAlpha(0.5f);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        setBackgroundAlpha(1f);
    }

    private void setBackgroundAlpha(float alpha) {
        // Any other Context has no window to dim, so the popup then shows without dimming.
        if (context instanceof Activity) {
            // The attributes are changed and handed back through setAttributes, which is what
            // applies the new alpha.
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            lp.alpha = alpha;
            ((Activity) context).getWindow().setAttributes(lp);
        }
    }
}
