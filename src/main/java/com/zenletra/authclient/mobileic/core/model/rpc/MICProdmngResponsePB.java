/*
 * Wire protobuf response of the prodmng RPC: a success flag, a finishCode string, and nextStep and
 * data maps under tags 1 to 4. It is built field by field with fillTagValue, and compared and
 * hashed the same way as the request.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Response of the prodmng RPC. An absent success field stays null; DEFAULT_SUCCESS is false.
 */
public final class MICProdmngResponsePB extends Message {
    /**
     * Not applied to the field. A reader has to null-check success and fall back to this value
     * itself.
     */
    public static final Boolean DEFAULT_SUCCESS = false;
    public static final String DEFAULT_FINISHCODE = "";
    public static final int TAG_SUCCESS = 1;
    public static final int TAG_FINISHCODE = 2;
    public static final int TAG_NEXTSTEP = 3;
    public static final int TAG_DATA = 4;

    /**
     * A boxed Boolean, so a missing field (null) can be told apart from an explicit false.
     */
    @ProtoField(tag = 1,type = Datatype.BOOL)
    public Boolean success;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String finishCode;
    @ProtoField(tag = 3)
    public MapStringString nextStep;
    @ProtoField(tag = 4)
    public MapStringString data;

    /**
     * The copy shares the nextStep and data maps with its source.
     */
    public MICProdmngResponsePB(MICProdmngResponsePB message) {
        super(message);
        if (message != null) {
            this.success = message.success;
            this.finishCode = message.finishCode;
            this.nextStep = message.nextStep;
            this.data = message.data;
        }

    }

    public MICProdmngResponsePB() {
    }

    public MICProdmngResponsePB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                // Tag 1 expects a Boolean; a primitive boolean passed as Object arrives autoboxed.
                this.success = (Boolean)value;
                break;
            case 2:
                this.finishCode = (String)value;
                break;
            case 3:
                this.nextStep = (MapStringString)value;
                break;
            case 4:
                this.data = (MapStringString)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof MICProdmngResponsePB)) {
            return false;
        } else {
            MICProdmngResponsePB o = (MICProdmngResponsePB)other;
            return this.equals(this.success, o.success) && this.equals(this.finishCode, o.finishCode) && this.equals(this.nextStep, o.nextStep) && this.equals(this.data, o.data);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // Boolean.hashCode gives 1231 for true and 1237 for false, and null counts as 0.
            result = this.success != null ? this.success.hashCode() : 0;
            result = result * 37 + (this.finishCode != null ? this.finishCode.hashCode() : 0);
            result = result * 37 + (this.nextStep != null ? this.nextStep.hashCode() : 0);
            result = result * 37 + (this.data != null ? this.data.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
