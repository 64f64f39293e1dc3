/*
 * Wire protobuf message holding a single map field, reportData, under tag 1. The copy constructor,
 * fillTagValue, equals and hashCode each touch only that field, and hashCode stores its result in
 * the inherited hashCode field so later calls skip the work.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class MICReportRequestPB extends Message {
    public static final int TAG_REPORTDATA = 1;

    @ProtoField(tag = 1)
    public MapStringString reportData;

    public MICReportRequestPB(MICReportRequestPB message) {
        super(message);
        if (message != null) {
            this.reportData = message.reportData;
        }

    }

    public MICReportRequestPB() {
    }

    /**
     * Tag 1 casts value to MapStringString and then falls through to default, so every tag ends by
     * returning this; other tags leave the message unchanged, and a value of the wrong type throws
     * ClassCastException.
     */
    public MICReportRequestPB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.reportData = (MapStringString)value;
            default:
                return this;
        }
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return !(other instanceof MICReportRequestPB) ? false : equals(this.reportData, ((MICReportRequestPB)other).reportData);
        }
    }

    public int hashCode() {
        // A cached 0 counts as not yet computed, so a null reportData, whose hash is 0, is
        // recomputed on each call.
        int result = this.hashCode;
        if (result == 0) {
            result = this.reportData != null ? this.reportData.hashCode() : 0;
            this.hashCode = result;
        }

        return result;
    }
}
