/*
 * Calls OKHttpUpload.ossUploadFile with a null IP, so the request goes to the endpoint's own host
 * and no Host header is set by hand.
 */
package com.veldavan.face.utils;

/**
 * 按域名上传, 不使用 IP 直连
 */
public class OSSUpload {

    public static OSSUploadUtils.OssInteralCB ossUploadFile(String endPoint, String accessKeyId, String accessKeySecret,
                                                           String securityToken, String bucketName, String fileName,
                                                           String type, byte[] content) {
        return OKHttpUpload.ossUploadFile(endPoint, accessKeyId, accessKeySecret, securityToken, bucketName,
                fileName, null, type, content);
    }
}
