/*
 * Keeps one shared, in-memory list of BioInfo entries and answers whether fingerprint payment is
 * switched on. The single instance lives in a nested holder class, so the JVM creates it on the
 * first getInstance call. Callers fill the list through the reference that getBioInfoList returns,
 * and an ArrayList is not synchronized.
 */
package com.zenletra.authclient.moudle;

import java.util.ArrayList;
import java.util.List;

public class BioInfoManager {

    private BioInfoManager() {

    }

    public static BioInfoManager getInstance() {
        return SingletonInstance.INSTANCE;
    }

    private static class SingletonInstance {
        private static final BioInfoManager INSTANCE = new BioInfoManager();
    }
    private List<BioInfo> bioInfoList = new ArrayList();

    public List<BioInfo> getBioInfoList() {
        return bioInfoList;
    }

    /**
     * Empties the list in place, so a reference that getBioInfoList already handed out also sees
     * it empty.
     */
    public void clearBioInfoList() {
        if (bioInfoList != null) {
            bioInfoList.clear();
        }
    }

    public boolean hasBioInfoList() {
        return bioInfoList != null && bioInfoList.size() > 0;
    }

    /**
     * True if at least one entry has a url containing FINGERPRINT_PAY and registered set to true,
     * and entries with a null url are skipped. The loop keeps scanning after a match, and an empty
     * list gives false.
     */
    public boolean isFingerOpen() {
        boolean isOpen = false;
        for (BioInfo info : bioInfoList) {
            if (info.url != null) {
                if (info.url.contains("FINGERPRINT_PAY")
                    && info.registered) {
                    isOpen = true;
                }
            }
        }
        return isOpen;
    }
}
