// Stand-in for the device-risk SDK's APSecuritySdk: tokens derived (SHA-256) from the persisted device id, called back on a worker thread.
package com.alipay.apmobilesecuritysdk.face;

import android.content.Context;

import com.ut.device.UTDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class APSecuritySdk {

    public interface InitResultListener {
        void onResult(TokenResult tokenResult);
    }

    public static class TokenResult {
        public String apdid;
        public String apdidToken;
        public String umidToken;
    }

    private static APSecuritySdk instance;
    private final Context context;

    private APSecuritySdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized APSecuritySdk getInstance(Context context) {
        if (instance == null) {
            instance = new APSecuritySdk(context);
        }
        return instance;
    }

    /** env is 0 online and 1 otherwise; the tokens differ per env. */
    public void initToken(final int env, Map<String, String> args, final InitResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apdid = UTDevice.getUtdid(context);
                TokenResult result = new TokenResult();
                result.apdid = apdid;
                result.apdidToken = sha256Hex("apdidToken|" + env + "|" + apdid);
                result.umidToken = sha256Hex("umidToken|" + env + "|" + apdid);
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }, "APSecuritySdk-initToken").start();
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
