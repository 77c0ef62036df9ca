package com.veldavan.face.api;

/**
 * 认证结果: code 为对外结果码, reason 为内部结果码
 */
public class DTResponse {
    public int code;
    public String reason;
    public String msg;
    public String id;
    public String deviceToken;
    public String retMessageSub;
}
