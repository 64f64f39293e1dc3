// Stand-in for the security SDK's SecurityGuardManager: static data encryption as AES-256/GCM, the key being SHA-256 of the key name.
package com.taobao.wireless.security.sdk;

import android.content.Context;
import android.util.Base64;

import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static SecurityGuardManager instance;

    private final IStaticDataEncryptComponent staticDataEncryptComp = new IStaticDataEncryptComponent() {
        // The mode (algorithm id) is not used: every mode is the same cipher.
        @Override
        public String staticSafeEncrypt(int mode, String keyName, String data) {
            if (keyName == null || data == null) {
                return null;
            }
            try {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = cipher(Cipher.ENCRYPT_MODE, keyName, iv);
                byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[IV_LENGTH + sealed.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public String staticSafeDecrypt(int mode, String keyName, String data) {
            if (keyName == null || data == null) {
                return null;
            }
            try {
                byte[] in = Base64.decode(data, Base64.NO_WRAP);
                if (in.length < IV_LENGTH + TAG_BITS / 8) {
                    return null;
                }
                byte[] iv = new byte[IV_LENGTH];
                System.arraycopy(in, 0, iv, 0, IV_LENGTH);
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, keyName, iv);
                byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return null;
            }
        }
    };

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return staticDataEncryptComp;
    }

    private static Cipher cipher(int opmode, String keyName, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(opmode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
