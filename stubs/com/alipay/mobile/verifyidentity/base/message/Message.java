// Stand-in for the verify-identity SDK's step message: what a module screen gets as its "message" extra.
package com.alipay.mobile.verifyidentity.base.message;

import java.io.Serializable;

public class Message implements Serializable {
    private String nextStep;
    private String action;
    private String nextAction;
    private String appSource;
    private String bizId;
    private String sceneId;
    private String userId;
    private String tntInstId;
    private String prodmngId;
    private String data;
    private String verifyId;
    private String token;
    private boolean finish;
    private String finishCode;
    private String finishMessage;

    public String getNextStep() { return nextStep; }
    public void setNextStep(String nextStep) { this.nextStep = nextStep; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getNextAction() { return nextAction; }
    public void setNextAction(String nextAction) { this.nextAction = nextAction; }
    public String getAppSource() { return appSource; }
    public void setAppSource(String appSource) { this.appSource = appSource; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public String getSceneId() { return sceneId; }
    public void setSceneId(String sceneId) { this.sceneId = sceneId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getTntInstId() { return tntInstId; }
    public void setTntInstId(String tntInstId) { this.tntInstId = tntInstId; }
    public String getProdmngId() { return prodmngId; }
    public void setProdmngId(String prodmngId) { this.prodmngId = prodmngId; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getVerifyId() { return verifyId; }
    public void setVerifyId(String verifyId) { this.verifyId = verifyId; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public boolean isFinish() { return finish; }
    public void setFinish(boolean finish) { this.finish = finish; }
    public String getFinishCode() { return finishCode; }
    public void setFinishCode(String finishCode) { this.finishCode = finishCode; }
    public String getFinishMessage() { return finishMessage; }
    public void setFinishMessage(String finishMessage) { this.finishMessage = finishMessage; }
}
