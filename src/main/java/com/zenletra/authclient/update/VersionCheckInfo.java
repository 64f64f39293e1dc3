package com.zenletra.authclient.update;

/**
 * The latest result of the version check (action 0x2002). updateVersion is the server's version
 * code, which also names the downloaded APK.
 */
public class VersionCheckInfo {
    public boolean needUpdate;
    public String updateVersion;
    public String updateMd5;
    public String updateUrl;
    /**
     * "true" forces the update; any other value lets the user decline.
     */
    public String forceDownload;

    private VersionCheckInfo() {
    }

    public static VersionCheckInfo getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final VersionCheckInfo instance = new VersionCheckInfo();
    }
}
