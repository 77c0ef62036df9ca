/*
 * The four outcomes of an NFC validation: success, a validation failure with the server response,
 * a server error, or another error with code and message.
 */
package com.veldavan.face.network.callback;

/**
 * NFC 认证结果回调
 */
public interface ZimValidateCallback {
    void onSuccess();

    void onValidateFail(String code, String msg, String response);

    void onServerError(String code, String response);

    void onError(String code, String msg);
}
