/*
 * Shows the masked mobile number of the current account: on creation it sets the title, looks up
 * the stored user record for the account saved in shared preferences and, when one is found, fills
 * the number view, while the back text just closes the screen.
 */
package com.zenletra.authclient.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenletra.authclient.R;
import com.zenletra.authclient.base.activity.BaseFragmentActivity;
import com.zenletra.authclient.data.UserInfo;
import com.zenletra.authclient.datastore.OrmManager;
import com.zenletra.authclient.util.Utils;

public class MobileActivity extends BaseFragmentActivity {
    private TextView title;
    private TextView usermobile;
    private TextView tback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_activity);
        title = findViewById(R.id.title);
        title.setText(R.string.mobile);
        usermobile = findViewById(R.id.usermobile);
        tback = findViewById(R.id.tback);
        UserInfo user = Utils.getUserInfo(OrmManager.getInstance().helper, sharedPreferencesHelper.getNacAccount());
        // Without a stored record the number view keeps whatever the layout gives it.
        if (user != null) {
            usermobile.setText(user.getMobileNoMask());
        }

        tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }
}
