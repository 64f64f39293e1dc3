/*
 * Wire protobuf request of the prodmng RPC. token, module and action are strings under tags 1 to
 * 3, and params and envData are MapStringString messages under tags 4 and 5. fillTagValue, equals
 * and hashCode follow the same tag-by-tag pattern.
 */
package com.zenletra.authclient.mobileic.core.model.rpc;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Request of the prodmng RPC: a module/action pair with its parameters and environment data.
 */
public final class MICProdmngRequestPB extends Message {
    /**
     * These constants match the tag numbers in the ProtoField annotations below. Change both
     * together.
     */
    public static final int TAG_TOKEN = 1;
    public static final int TAG_MODULE = 2;
    public static final int TAG_ACTION = 3;
    public static final int TAG_PARAMS = 4;
    public static final int TAG_ENVDATA = 5;

    @ProtoField(tag = 1,type = Datatype.STRING)
    public String token;
    @ProtoField(tag = 2,type = Datatype.STRING)
    public String module;
    @ProtoField(tag = 3,type = Datatype.STRING)
    public String action;
    @ProtoField(tag = 4)
    public MapStringString params;
    @ProtoField(tag = 5)
    public MapStringString envData;

    /**
     * The DEFAULT_ values are never assigned to the fields here, so unset fields stay null.
     */
    public static final String DEFAULT_TOKEN = "";
    public static final String DEFAULT_MODULE = "";
    public static final String DEFAULT_ACTION = "";

    /**
     * The copy shares the two MapStringString objects with its source, not copies of them.
     */
    public MICProdmngRequestPB(MICProdmngRequestPB message) {
        super(message);
        if (message != null) {
            this.token = message.token;
            this.module = message.module;
            this.action = message.action;
            this.params = message.params;
            this.envData = message.envData;
        }

    }

    public MICProdmngRequestPB() {
    }

    /**
     * Tags 4 and 5 expect a MapStringString, the others a String. A wrong type throws
     * ClassCastException, and an unknown tag is ignored.
     */
    public MICProdmngRequestPB fillTagValue(int tag, Object value) {
        switch(tag) {
            case 1:
                this.token = (String)value;
                break;
            case 2:
                this.module = (String)value;
                break;
            case 3:
                this.action = (String)value;
                break;
            case 4:
                this.params = (MapStringString)value;
                break;
            case 5:
                this.envData = (MapStringString)value;
        }

        return this;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof MICProdmngRequestPB)) {
            return false;
        } else {
            MICProdmngRequestPB o = (MICProdmngRequestPB)other;
            // All five fields must match, compared with the inherited two-argument equals.
            return this.equals(this.token, o.token) && this.equals(this.module, o.module) && this.equals(this.action, o.action) && this.equals(this.params, o.params) && this.equals(this.envData, o.envData);
        }
    }

    public int hashCode() {
        int result = this.hashCode;
        // Fields are combined in tag order with multiplier 37, so swapping two values changes the
        // hash. The cache is kept after later field changes, so set every field before the first
        // call.
        if (result == 0) {
            result = this.token != null ? this.token.hashCode() : 0;
            result = result * 37 + (this.module != null ? this.module.hashCode() : 0);
            result = result * 37 + (this.action != null ? this.action.hashCode() : 0);
            result = result * 37 + (this.params != null ? this.params.hashCode() : 0);
            result = result * 37 + (this.envData != null ? this.envData.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }
}
