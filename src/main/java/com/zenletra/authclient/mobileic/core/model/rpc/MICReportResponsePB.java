/*
 * Wire protobuf message for a report reply: a success flag, an error code and message, and a
 * config map, under tags 1 to 4. fillTagValue sets one field per tag during decoding. The copy
 * constructor takes each field reference from another instance. equals and hashCode cover all four
 * fields in tag order, and the hash is cached in the inherited hashCode field.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class MICReportResponsePB extends Message {
    public static final Boolean DEFAULT_SUCCESS = false;
    public static final int TAG_SUCCESS = 1;
    public static final int TAG_ERRCODE = 2;
    public static final int TAG_ERRMSG = 3;
    public static final int TAG_CONFIG = 4;

    @ProtoField(tag = 1,type = Datatype.BOOL)
    public Boolean success;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String errCode;
    @ProtoField(tag = 3,type = Datatype.STRING)
    public String errMsg;
    @ProtoField(tag = 4)
    public MapStringString config;

    public static final String DEFAULT_ERRCODE = "";
    public static final String DEFAULT_ERRMSG = "";

    public MICReportResponsePB(MICReportResponsePB message) {
        super(message);
        if (message != null) {
            this.success = message.success;
            this.errCode = message.errCode;
            this.errMsg = message.errMsg;
            // config is assigned by reference, so the copy and the source share one
            // MapStringString instance.
            this.config = message.config;
        }

    }

    public MICReportResponsePB() {
    }

    /**
     * Unknown tags match no case and return this unchanged; a value whose type differs from the
     * field's cast throws ClassCastException.
     */
    public MICReportResponsePB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.success = (Boolean)value;
                break;
            case 2:
                this.errCode = (String)value;
                break;
            case 3:
                this.errMsg = (String)value;
                break;
            case 4:
                this.config = (MapStringString)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof MICReportResponsePB)) {
            return false;
        } else {
            MICReportResponsePB o = (MICReportResponsePB)other;
            return this.equals(this.success, o.success) && this.equals(this.errCode, o.errCode) && this.equals(this.errMsg, o.errMsg) && this.equals(this.config, o.config);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        // A cached 0 is read as not computed, so a message whose hash works out to 0, such as one
        // with every field null, recomputes on each call.
        if (result == 0) {
            result = this.success != null ? this.success.hashCode() : 0;
            // Each step multiplies the running value by 37 and adds the next field's hash, with
            // null counting as 0; with only success set to true this goes 1231, 45547, 1685239,
            // 62353843.
            result = result * 37 + (this.errCode != null ? this.errCode.hashCode() : 0);
            result = result * 37 + (this.errMsg != null ? this.errMsg.hashCode() : 0);
            result = result * 37 + (this.config != null ? this.config.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
