/*
 * Reads AppId and Platform from the mpaas.properties asset and returns them joined by "_", so
 * AppId=A and Platform=B give "A_B".
 */
package com.zenletra.authclient.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

    private SharedPreferencesHelper sharedPreferencesHelper;

    public String getProperties(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open("mpaas.properties");
            properties.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String  appId =  properties.getProperty("AppId");
        String  platform =  properties.getProperty("Platform");

        // A failed read or a missing key leaves null, which string concatenation turns into text
        // such as "null_null".
        return appId+"_"+platform;
    }
}
