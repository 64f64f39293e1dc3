// Stand-in for the mPaaS behaviour-log record: the event's seed id.
package com.alipay.mobile.common.logging.api.behavor;

public class Behavor {

    private String seedID;

    public void setSeedID(String seedID) {
        this.seedID = seedID;
    }

    public String getSeedID() {
        return seedID;
    }
}
