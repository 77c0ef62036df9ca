package com.veldavan.face.api;

/**
 * 认证结果回调, 每次 verify 收到一次 DTResponse
 */
public interface IDTCallback {
    void response(DTResponse response);
}
