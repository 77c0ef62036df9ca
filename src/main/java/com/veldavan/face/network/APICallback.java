/*
 * The completion callback for proxy requests: onSuccess carries the result, and onError carries an
 * error code, a message and an rpc id.
 */
package com.veldavan.face.network;

/**
 * 网络接口回调
 */
public interface APICallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String msg, String rpcId);
}
