/*
 * Wire protobuf message for an RPC request with eight string fields under tags 1 to 8: module,
 * action, pbData payload, token, verifyId, version, envData and bizRequestData. Decoding goes
 * through fillTagValue, which sets one field per tag. The copy constructor copies each field from
 * another instance. equals compares all eight fields in tag order, and hashCode folds them into a
 * 37-based hash cached after the first call.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class MICRpcRequestV2PB extends Message {
    public static final int TAG_MODULE = 1;
    public static final int TAG_ACTION = 2;
    public static final int TAG_PBDATA = 3;
    public static final int TAG_TOKEN = 4;
    public static final int TAG_VERIFYID = 5;
    public static final int TAG_VERSION = 6;
    public static final int TAG_ENVDATA = 7;
    public static final int TAG_BIZREQUESTDATA = 8;

    @ProtoField(tag = 1,type = Datatype.STRING)
    public String module;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String action;
    @ProtoField(tag = 3,type = Datatype.STRING)
    public String pbData;
    @ProtoField(tag = 4,type = Datatype.STRING)
    public String token;
    @ProtoField(tag = 5,type = Datatype.STRING)
    public String verifyId;
    @ProtoField(tag = 6,type = Datatype.STRING)
    public String version;
    @ProtoField(tag = 7,type = Datatype.STRING)
    public String envData;
    @ProtoField(tag = 8,type = Datatype.STRING)
    public String bizRequestData;

    /**
     * The fields start null rather than taking these DEFAULT_ values, so code that reads a field
     * must handle null.
     */
    public static final String DEFAULT_MODULE = "";

    public static final String DEFAULT_ACTION = "";
    public static final String DEFAULT_PBDATA = "";

    public static final String DEFAULT_TOKEN = "";

    public static final String DEFAULT_VERIFYID = "";
    public static final String DEFAULT_VERSION = "";

    public static final String DEFAULT_ENVDATA = "";
    public static final String DEFAULT_BIZREQUESTDATA = "";

    /**
     * A null message leaves every field null after super(null); otherwise the string references
     * are copied, and since strings are immutable the copy cannot be changed through the source.
     */
    public MICRpcRequestV2PB(MICRpcRequestV2PB message) {
        super(message);
        if (message != null) {
            this.module = message.module;
            this.action = message.action;
            this.pbData = message.pbData;
            this.token = message.token;
            this.verifyId = message.verifyId;
            this.version = message.version;
            this.envData = message.envData;
            this.bizRequestData = message.bizRequestData;
        }

    }

    public MICRpcRequestV2PB() {
    }

    /**
     * Tags outside 1 to 8 match no case and return this unchanged; a non-String value throws
     * ClassCastException at the cast.
     */
    public MICRpcRequestV2PB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.module = (String)value;
                break;
            case 2:
                this.action = (String)value;
                break;
            case 3:
                this.pbData = (String)value;
                break;
            case 4:
                this.token = (String)value;
                break;
            case 5:
                this.verifyId = (String)value;
                break;
            case 6:
                this.version = (String)value;
                break;
            case 7:
                this.envData = (String)value;
                break;
            case 8:
                this.bizRequestData = (String)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof MICRpcRequestV2PB)) {
            return false;
        } else {
            MICRpcRequestV2PB o = (MICRpcRequestV2PB)other;
            // The && chain stops at the first differing field, checked in tag order from module to
            // bizRequestData.
            return this.equals(this.module, o.module) && this.equals(this.action, o.action) && this.equals(this.pbData, o.pbData) && this.equals(this.token, o.token) && this.equals(this.verifyId, o.verifyId) && this.equals(this.version, o.version) && this.equals(this.envData, o.envData) && this.equals(this.bizRequestData, o.bizRequestData);
        }
    }

    public int hashCode() {
        // Hash 0 also means not computed, so an all-null message recomputes on every call. Set the
        // fields before the first hashCode call, because the cached value is kept even if a public
        // field changes later.
        int result = this.hashCode;
        if (result == 0) {
            // With only module set to "a" (hash 97), each later null field just multiplies by 37:
            // 3589 after action, 132793 after pbData, and so on, wrapping on int overflow.
            result = this.module != null ? this.module.hashCode() : 0;
            result = result * 37 + (this.action != null ? this.action.hashCode() : 0);
            result = result * 37 + (this.pbData != null ? this.pbData.hashCode() : 0);
            result = result * 37 + (this.token != null ? this.token.hashCode() : 0);
            result = result * 37 + (this.verifyId != null ? this.verifyId.hashCode() : 0);
            result = result * 37 + (this.version != null ? this.version.hashCode() : 0);
            result = result * 37 + (this.envData != null ? this.envData.hashCode() : 0);
            result = result * 37 + (this.bizRequestData != null ? this.bizRequestData.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
