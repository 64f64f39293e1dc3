// Stand-in for the mPaaS RpcException: an unchecked failure of an RPC call, with a code and a message.
package com.alipay.mobile.common.rpc;

public class RpcException extends RuntimeException {

    private final Integer code;
    private final String msg;

    public RpcException(Integer code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public RpcException(Integer code, Throwable cause) {
        super(String.valueOf(cause), cause);
        this.code = code;
        this.msg = String.valueOf(cause);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
