/*
 * Wire protobuf request for the dispatch RPC: token in tag 1, unifyId in 2, action in 3, and two
 * string maps, envData in 4 and params in 5. The copy constructor and fillTagValue fill the same
 * five fields, and equals and hashCode cover all five, so a new field must be added to each of
 * them.
 */
package com.zenletra.authclient.rpcInter.model;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import com.zenletra.authclient.mobileic.core.model.rpc.MapStringString;

public final class NACRpcRequestPB extends Message {

    public static final String DEFAULT_ACTION = "";
    public static final String DEFAULT_TOKEN = "";
    public static final String DEFAULT_UNIFYID = "";
    public static final int TAG_ACTION = 3;
    public static final int TAG_ENVDATA = 4;
    public static final int TAG_PARAMS = 5;
    public static final int TAG_TOKEN = 1;
    public static final int TAG_UNIFYID = 2;

    /**
     * 操作码
     */
    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public String action;

    /**
     * 触发rpc操作的设备信息及环境信息
     */
    @ProtoField(tag = 4)
    public MapStringString envData;

    /**
     * 额外传递的参数
     */
    @ProtoField(tag = 5)
    public MapStringString params;

    /**
     * 验证口令
     */
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public String token;

    /**
     * 用户账户主键id
     */
    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public String unifyId;

    /**
     * Copies references only, so the copy shares the source's envData and params map objects; a
     * null source leaves every field null.
     */
    public NACRpcRequestPB(NACRpcRequestPB rpcRequestPB) {
        super(rpcRequestPB);
        if (rpcRequestPB != null) {
            this.token = rpcRequestPB.token;
            this.unifyId = rpcRequestPB.unifyId;
            this.action = rpcRequestPB.action;
            this.envData = rpcRequestPB.envData;
            this.params = rpcRequestPB.params;
        }
    }

    public NACRpcRequestPB() {
    }

    public NACRpcRequestPB fillTagValue(int tag, Object value) {
        // Tags outside 1 to 5 are ignored; a value of the wrong type for a known tag throws
        // ClassCastException.
        switch (tag) {
            case 1:
                this.token = (String) value;
                break;
            case 2:
                this.unifyId = (String) value;
                break;
            case 3:
                this.action = (String) value;
                break;
            case 4:
                this.envData = (MapStringString) value;
                break;
            case 5:
                this.params = (MapStringString) value;
                break;
        }
        return this;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NACRpcRequestPB)) {
            return false;
        }
        NACRpcRequestPB msg = (NACRpcRequestPB) obj;
        // Two requests are equal only when all five fields match, checked in tag order.
        return equals(this.token, msg.token) && equals(this.unifyId, msg.unifyId) && equals(this.action, msg.action) && equals(this.envData, msg.envData) && equals(this.params, msg.params);
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // Folds the fields in tag order with multiplier 37, null counting as 0; e.g. with only
            // action "a" set (hash 97) the result is 97 × 37 × 37 = 132793, which is then cached
            // in the inherited hashCode field.
            result = this.token != null ? this.token.hashCode() : 0;
            result = result * 37 + (this.unifyId != null ? this.unifyId.hashCode() : 0);
            result = result * 37 + (this.action != null ? this.action.hashCode() : 0);
            result = result * 37 + (this.envData != null ? this.envData.hashCode() : 0);
            result = result * 37 + (this.params != null ? this.params.hashCode() : 0);
            this.hashCode = result;
        }
        return result;
    }
}
