package com.zenletra.authclient.moudle;

/**
 * A stored push message, kept in preferences as JSON (keys code, timeStamp, msg).
 */
public class PushMessage {
    private String code;
    private String timeStamp;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
