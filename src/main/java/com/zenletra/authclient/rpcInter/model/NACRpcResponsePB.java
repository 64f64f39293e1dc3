/*
 * Wire protobuf response for the dispatch RPC, holding an outcome (success, code, message), a
 * token, a flow-completion status (finish, finishCode, finishMsg), the next step to take and a
 * string map of data. Fields are declared out of tag order, but the copy constructor,
 * fillTagValue, equals and hashCode each walk all nine in tag order 1 to 9. Adding a field means
 * updating those four places and its TAG_ constant.
 */
package com.zenletra.authclient.rpcInter.model;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import com.zenletra.authclient.mobileic.core.model.rpc.MapStringString;

public final class NACRpcResponsePB extends Message {

    public static final Boolean DEFAULT_SUCCESS = Boolean.valueOf(false);
    public static final String DEFAULT_CODE = "";
    public static final String DEFAULT_MESSAGE = "";
    public static final String DEFAULT_TOKEN = "";
    public static final Boolean DEFAULT_FINISH = Boolean.valueOf(false);
    public static final String DEFAULT_FINISHCODE = "";
    public static final String DEFAULT_FINISHMSG = "";
    public static final String DEFAULT_NEXTSTEP = "";
    public static final int TAG_DATA = 9;
    public static final int TAG_FINISH = 5;
    public static final int TAG_FINISHCODE = 6;
    public static final int TAG_FINISHMSG = 7;
    public static final int TAG_CODE = 2;
    public static final int TAG_MESSAGE = 3;
    public static final int TAG_NEXTSTEP = 8;
    public static final int TAG_SUCCESS = 1;
    public static final int TAG_TOKEN = 4;

    /**
     * 服务器响应的数据内容
     */
    @ProtoField(tag = 9)
    public MapStringString data;

    /**
     * 是否完成整个流程
     */
    @ProtoField(tag = 5, type = Message.Datatype.BOOL)
    public Boolean finish;

    /**
     * 每个流程完成的code
     */
    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public String finishCode;

    /**
     * 每个流程完成的描述信息
     */
    @ProtoField(tag = 7, type = Message.Datatype.STRING)
    public String finishMsg;

    /**
     * 下一步响应操作码
     */
    @ProtoField(tag = 8, type = Message.Datatype.STRING)
    public String nextStep;

    /**
     * 响应码
     */
    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public String code;

    /**
     * 错误消息说明
     */
    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public String message;

    /**
     * 验证口令
     */
    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public String token;

    /**
     * 请求是否成功
     */
    @ProtoField(tag = 1, type = Message.Datatype.BOOL)
    public Boolean success;

    /**
     * Shallow copy: data is shared with the source rather than duplicated, and a null source
     * yields a response with every field null.
     */
    public NACRpcResponsePB(NACRpcResponsePB rpcResponsePB) {
        super(rpcResponsePB);
        if (rpcResponsePB != null) {
            this.success = rpcResponsePB.success;
            this.code = rpcResponsePB.code;
            this.message = rpcResponsePB.message;
            this.token = rpcResponsePB.token;
            this.finish = rpcResponsePB.finish;
            this.finishCode = rpcResponsePB.finishCode;
            this.finishMsg = rpcResponsePB.finishMsg;
            this.nextStep = rpcResponsePB.nextStep;
            this.data = rpcResponsePB.data;
        }
    }

    public NACRpcResponsePB() {
    }

    public NACRpcResponsePB fillTagValue(int tag, Object value) {
        // Each case casts to its field's type, so tags 1 and 5 need a Boolean and tag 9 a
        // MapStringString; unknown tags are skipped and the instance is returned for chaining.
        switch (tag) {
            case 1:
                this.success = (Boolean) value;
                break;
            case 2:
                this.code = (String) value;
                break;
            case 3:
                this.message = (String) value;
                break;
            case 4:
                this.token = (String) value;
                break;
            case 5:
                this.finish = (Boolean) value;
                break;
            case 6:
                this.finishCode = (String) value;
                break;
            case 7:
                this.finishMsg = (String) value;
                break;
            case 8:
                this.nextStep = (String) value;
                break;
            case 9:
                this.data = (MapStringString) value;
                break;
        }
        return this;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NACRpcResponsePB)) {
            return false;
        }
        NACRpcResponsePB msg = (NACRpcResponsePB) obj;
        // Stops at the first differing field, checking in tag order from success through data.
        if (!(equals(this.success, msg.success) && equals(this.code, msg.code) && equals(this.message, msg.message) && equals(this.token, msg.token) && equals(this.finish, msg.finish) && equals(this.finishCode, msg.finishCode) && equals(this.finishMsg, msg.finishMsg) && equals(this.nextStep, msg.nextStep) && equals(this.data, msg.data))) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result == 0) {
            // Seeds with success and multiplies by 37 before adding each following field, null
            // counting as 0; e.g. with only nextStep "a" (hash 97) set the result is 97 × 37 =
            // 3589, and with only data set it equals data's own hash. Once success or finish is
            // set, the repeated multiplication exceeds the int range and wraps silently.
            result = this.success != null ? this.success.hashCode() : 0;
            result = result * 37 + (this.code != null ? this.code.hashCode() : 0);
            result = result * 37 + (this.message != null ? this.message.hashCode() : 0);
            result = result * 37 + (this.token != null ? this.token.hashCode() : 0);
            result = result * 37 + (this.finish != null ? this.finish.hashCode() : 0);
            result = result * 37 + (this.finishCode != null ? this.finishCode.hashCode() : 0);
            result = result * 37 + (this.finishMsg != null ? this.finishMsg.hashCode() : 0);
            result = result * 37 + (this.nextStep != null ? this.nextStep.hashCode() : 0);
            result = result * 37 + (this.data != null ? this.data.hashCode() : 0);
            // Cached in the inherited field; a result of exactly 0 is recomputed on every call,
            // since 0 means not yet computed.
            this.hashCode = result;
        }
        return result;
    }
}
