// Stand-in for the security SDK's static data encrypt component interface.
package com.taobao.wireless.security.sdk.staticdataencrypt;

public interface IStaticDataEncryptComponent {

    /** Returns Base64 (NO_WRAP) cipher text, or null when data is null or encryption fails. */
    String staticSafeEncrypt(int mode, String keyName, String data);

    /** Returns the plain text, or null when data was not made by staticSafeEncrypt with this key name. */
    String staticSafeDecrypt(int mode, String keyName, String data);
}
