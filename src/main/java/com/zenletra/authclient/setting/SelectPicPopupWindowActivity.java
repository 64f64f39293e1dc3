/*
 * Shows the strings passed in the launching intent under "strUserItem" as a list in a dialog-style
 * window and reports the tapped entry to a callback. The caller registers the callback through
 * setOnSelectCallback before starting the screen, and onDestroy clears it, so each registration
 * serves one showing. Tapping cancel or tapping an item both close the screen.
 */
package com.zenletra.authclient.setting;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenletra.authclient.R;
import com.zenletra.authclient.adapter.DialogAdapter;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectPicPopupWindowActivity extends BaseFragmentActivity {
    private Button btn_cancel;
    private ListView listview;
    private DialogAdapter dialogAdapter;
    private TextView itemTitle;
    /**
     * Static because the framework creates the activity and the caller cannot hand it a listener
     * directly, so the callback must be set before the activity starts.
     */
    private static OnSelectCallback onSelectCallback;


    public static void setOnSelectCallback(OnSelectCallback callback) {
        onSelectCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        // Makes the window full width while its height follows the content, so the dialog layout
        // spans the screen instead of shrinking to its own width.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        btn_cancel = findViewById(R.id.btn_cancel);
        itemTitle= findViewById(R.id.itemTitle);
        listview= findViewById(R.id.listview);
        List<String>  strItem = new ArrayList<String>();
        //获取传递过来的Item值
        strItem = getIntent().getStringArrayListExtra("strUserItem");
        itemTitle.setText(R.string.select_legal);
        // The adapter receives the list read from the intent extra, which replaces the empty list
        // created above.
        dialogAdapter= new DialogAdapter(SelectPicPopupWindowActivity.this,strItem);
        listview.setAdapter(dialogAdapter);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the adapter's item at the tapped position and turns it into text with
                // toString.
                String item = parent.getItemAtPosition(position).toString();
                // A listener is optional, and the screen closes after a tap whether or not one is
                // registered.
                if (onSelectCallback!=null){
                    onSelectCallback. onStrItem(item);
                }
                finish();
            }
        });
    }
    /**
     * 自定义接口，用于将选中的Item回调到Activity
     */
    public interface OnSelectCallback {
        void onStrItem(String item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the caller is not held after the screen goes away, and a
        // later showing needs a new registration.
        onSelectCallback =null;
    }
}
