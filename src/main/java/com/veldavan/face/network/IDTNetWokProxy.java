/*
 * The SDK's service calls. Each takes a parameter map and reports through an APICallback.
 * DTFacadeExt.initNetworkProxy installs NetworkPresenter as the implementation in ToygerConfig.
 * VerifyTask calls zimFileUpload and then zimValidate, and RecordService calls zimUploadLog. Both
 * ignore the boolean return and rely on the callbacks.
 */
package com.veldavan.face.network;

import android.content.Context;

import java.util.Map;

/**
 * SDK 访问认证服务的网络代理
 */
public interface IDTNetWokProxy {
    /**
     * DTFacadeExt passes the context and a map whose "networkEnv" entry is the env held by
     * ToygerConfig.
     */
    void initNetwork(Context context, Map<String, Object> params);

    boolean requestSMSVerifyCode(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean checkSMSCode(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    /**
     * VerifyTask sends the keys ossConfig, fileName, fileContent (bytes) and type "image/jpeg".
     */
    boolean zimFileUpload(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean zimNfcVerify(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean zimInit(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    /**
     * VerifyTask sends "validateParams" (a ValidateParams) and "ossErrorRetry". It expects the
     * success map's "data" entry to be JSON for ZimValidateRes.ResultObject.
     */
    boolean zimValidate(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean zimOCRConfirm(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean zimVerifyDegradeDevice(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    boolean zimOCRIdentify(Map<String, Object> params, APICallback<Map<String, Object>> callback);

    /**
     * RecordService sends the key "logs" with the list of queued lines.
     */
    boolean zimUploadLog(Map<String, Object> bizParams, APICallback<Map<String, Object>> zimUploadLogCallback);
}
