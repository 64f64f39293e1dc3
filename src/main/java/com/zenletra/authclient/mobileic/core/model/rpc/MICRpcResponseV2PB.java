/*
 * Wire protobuf message for an RPC reply with eighteen fields under tags 1 to 18. It holds Boolean
 * flags for success, verifySuccess and finish, plus strings for system error, verification and
 * finish details, token, nextStep, pbData, bizResponseData, useBird and envType, and a config map.
 * fillTagValue writes one field per tag during decoding, and the copy constructor takes every
 * field reference from another instance. equals and hashCode walk all eighteen fields in tag
 * order, and the hash is cached in the inherited hashCode field after the first computation.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class MICRpcResponseV2PB extends Message {
    /**
     * These defaults are false, but the Boolean fields themselves start null, so an unset flag
     * reads as null; unboxing it into a boolean throws NullPointerException.
     */
    public static final Boolean DEFAULT_SUCCESS = false;
    public static final Boolean DEFAULT_VERIFYSUCCESS = false;
    public static final Boolean DEFAULT_FINISH = false;

    public static final int TAG_SUCCESS = 1;
    public static final int TAG_SYSERRCODE = 2;
    public static final int TAG_SYSERRMSG = 3;
    public static final int TAG_TOKEN = 4;
    public static final int TAG_VERIFYSUCCESS = 5;
    public static final int TAG_VERIFYCODE = 6;
    public static final int TAG_VERIFYMESSAGE = 7;
    public static final int TAG_VERIFYID = 8;
    public static final int TAG_FINISH = 9;
    public static final int TAG_FINISHCODE = 10;
    public static final int TAG_FINISHMESSAGE = 11;
    public static final int TAG_FINISHPARAMS = 12;
    public static final int TAG_NEXTSTEP = 13;
    public static final int TAG_PBDATA = 14;
    public static final int TAG_BIZRESPONSEDATA = 15;
    public static final int TAG_USEBIRD = 16;
    public static final int TAG_ENVTYPE = 17;
    public static final int TAG_CONFIG = 18;

    @ProtoField(tag = 1,type = Datatype.BOOL)
    public Boolean success;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String sysErrCode;
    @ProtoField(tag = 3,type = Datatype.STRING)
    public String sysErrMsg;
    @ProtoField(tag = 4,type = Datatype.STRING)
    public String token;
    @ProtoField(tag = 5,type = Datatype.BOOL)
    public Boolean verifySuccess;
    @ProtoField(tag = 6,type = Datatype.STRING)
    public String verifyCode;
    @ProtoField(tag = 7,type = Datatype.STRING)
    public String verifyMessage;
    @ProtoField(tag = 8,type = Datatype.STRING)
    public String verifyId;
    @ProtoField(tag = 9,type = Datatype.BOOL)
    public Boolean finish;
    @ProtoField(tag = 10,type = Datatype.STRING)
    public String finishCode;
    @ProtoField(tag = 11,type = Datatype.STRING)
    public String finishMessage;
    @ProtoField(tag = 12,type = Datatype.STRING)
    public String finishParams;
    @ProtoField(tag = 13,type = Datatype.STRING)
    public String nextStep;
    @ProtoField(tag = 14,type = Datatype.STRING)
    public String pbData;
    @ProtoField(tag = 15,type = Datatype.STRING)
    public String bizResponseData;
    @ProtoField(tag = 16,type = Datatype.STRING)
    public String useBird;
    @ProtoField(tag = 17,type = Datatype.STRING)
    public String envType;
    /**
     * Unlike the scalar fields, config holds a nested MapStringString message, and its annotation
     * gives no Datatype.
     */
    @ProtoField(tag = 18)
    public MapStringString config;

    /**
     * Fields start null, not at these empty-string defaults, so readers must check for null.
     */
    public static final String DEFAULT_SYSERRCODE = "";
    public static final String DEFAULT_SYSERRMSG = "";
    public static final String DEFAULT_TOKEN = "";
    public static final String DEFAULT_VERIFYCODE = "";
    public static final String DEFAULT_VERIFYMESSAGE = "";
    public static final String DEFAULT_VERIFYID = "";
    public static final String DEFAULT_FINISHCODE = "";
    public static final String DEFAULT_FINISHMESSAGE = "";
    public static final String DEFAULT_FINISHPARAMS = "";
    public static final String DEFAULT_NEXTSTEP = "";
    public static final String DEFAULT_PBDATA = "";

    public static final String DEFAULT_BIZRESPONSEDATA = "";

    public static final String DEFAULT_USEBIRD = "";
    public static final String DEFAULT_ENVTYPE = "";

    /**
     * A null message leaves all eighteen fields null; otherwise each field reference is copied, so
     * config is shared with the source rather than duplicated.
     */
    public MICRpcResponseV2PB(MICRpcResponseV2PB message) {
        super(message);
        if (message != null) {
            this.success = message.success;
            this.sysErrCode = message.sysErrCode;
            this.sysErrMsg = message.sysErrMsg;
            this.token = message.token;
            this.verifySuccess = message.verifySuccess;
            this.verifyCode = message.verifyCode;
            this.verifyMessage = message.verifyMessage;
            this.verifyId = message.verifyId;
            this.finish = message.finish;
            this.finishCode = message.finishCode;
            this.finishMessage = message.finishMessage;
            this.finishParams = message.finishParams;
            this.nextStep = message.nextStep;
            this.pbData = message.pbData;
            this.bizResponseData = message.bizResponseData;

            this.useBird = message.useBird;
            this.envType = message.envType;
            this.config = message.config;
        }

    }

    public MICRpcResponseV2PB() {
    }

    /**
     * Each case casts to the field's declared type: Boolean for tags 1, 5 and 9, MapStringString
     * for 18 and String for the rest. A mismatched value therefore throws ClassCastException. Tags
     * outside 1 to 18 fall out of the switch and return this unchanged.
     */
    public MICRpcResponseV2PB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.success = (Boolean)value;
                break;
            case 2:
                this.sysErrCode = (String)value;
                break;
            case 3:
                this.sysErrMsg = (String)value;
                break;
            case 4:
                this.token = (String)value;
                break;
            case 5:
                this.verifySuccess = (Boolean)value;
                break;
            case 6:
                this.verifyCode = (String)value;
                break;
            case 7:
                this.verifyMessage = (String)value;
                break;
            case 8:
                this.verifyId = (String)value;
                break;
            case 9:
                this.finish = (Boolean)value;
                break;
            case 10:
                this.finishCode = (String)value;
                break;
            case 11:
                this.finishMessage = (String)value;
                break;
            case 12:
                this.finishParams = (String)value;
                break;
            case 13:
                this.nextStep = (String)value;
                break;
            case 14:
                this.pbData = (String)value;
                break;
            case 15:
                this.bizResponseData = (String)value;
                break;
            case 16:
                this.useBird = (String)value;
                break;
            case 17:
                this.envType = (String)value;
                break;
            case 18:
                this.config = (MapStringString)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof MICRpcResponseV2PB)) {
            return false;
        } else {
            MICRpcResponseV2PB o = (MICRpcResponseV2PB)other;
            // Stops at the first unequal field in tag order; config equality defers to
            // MapStringString.equals, which compares the entry lists.
            return this.equals(this.success, o.success) && this.equals(this.sysErrCode, o.sysErrCode) && this.equals(this.sysErrMsg, o.sysErrMsg) && this.equals(this.token, o.token) && this.equals(this.verifySuccess, o.verifySuccess) && this.equals(this.verifyCode, o.verifyCode) && this.equals(this.verifyMessage, o.verifyMessage) && this.equals(this.verifyId, o.verifyId) && this.equals(this.finish, o.finish) && this.equals(this.finishCode, o.finishCode) && this.equals(this.finishMessage, o.finishMessage) && this.equals(this.finishParams, o.finishParams) && this.equals(this.nextStep, o.nextStep) && this.equals(this.pbData, o.pbData) && this.equals(this.bizResponseData, o.bizResponseData) && this.equals(this.useBird, o.useBird) && this.equals(this.envType, o.envType) && this.equals(this.config, o.config);
        }
    }

    public int hashCode() {
        // A cached 0 means not computed, so an all-null reply recomputes each call, and fields
        // changed after the first call are not reflected in the cached value.
        int result = this.hashCode;
        if (result == 0) {
            // With only success true, the hash starts at 1231 and each of the seventeen later null
            // fields multiplies by 37: 45547 after sysErrCode, 1685239 after sysErrMsg, and so on,
            // wrapping on int overflow.
            result = this.success != null ? this.success.hashCode() : 0;
            result = result * 37 + (this.sysErrCode != null ? this.sysErrCode.hashCode() : 0);
            result = result * 37 + (this.sysErrMsg != null ? this.sysErrMsg.hashCode() : 0);
            result = result * 37 + (this.token != null ? this.token.hashCode() : 0);
            result = result * 37 + (this.verifySuccess != null ? this.verifySuccess.hashCode() : 0);
            result = result * 37 + (this.verifyCode != null ? this.verifyCode.hashCode() : 0);
            result = result * 37 + (this.verifyMessage != null ? this.verifyMessage.hashCode() : 0);
            result = result * 37 + (this.verifyId != null ? this.verifyId.hashCode() : 0);
            result = result * 37 + (this.finish != null ? this.finish.hashCode() : 0);
            result = result * 37 + (this.finishCode != null ? this.finishCode.hashCode() : 0);
            result = result * 37 + (this.finishMessage != null ? this.finishMessage.hashCode() : 0);
            result = result * 37 + (this.finishParams != null ? this.finishParams.hashCode() : 0);
            result = result * 37 + (this.nextStep != null ? this.nextStep.hashCode() : 0);
            result = result * 37 + (this.pbData != null ? this.pbData.hashCode() : 0);
            result = result * 37 + (this.bizResponseData != null ? this.bizResponseData.hashCode() : 0);
            result = result * 37 + (this.useBird != null ? this.useBird.hashCode() : 0);
            result = result * 37 + (this.envType != null ? this.envType.hashCode() : 0);
            // A config whose entries list is null hashes to 1, not 0, so a config with no entries
            // and a null config add different amounts here.
            result = result * 37 + (this.config != null ? this.config.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
