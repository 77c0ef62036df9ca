/*
 * The parsed InitDevice reply: top-level Code and Message plus a nested result object. isValid
 * requires Code "200" and a non-null result object. Every getter reads straight through
 * resultObject and throws NullPointerException when it is absent, so callers must check isValid
 * before reading any field. The getters cover the upload keys, addresses, wish content and control
 * config, but not the RetCodeSub, RetMessageSub or *Biz fields.
 */
package com.veldavan.face.network.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * InitDevice 的应答
 */
public class ZimInitRes {
    public String Code;
    public String Message;
    /**
     * Only this field is renamed. The JSON key ResultObject maps to the lower-case field, while
     * every other field relies on its name matching the JSON key exactly.
     */
    @JSONField(name = "ResultObject")
    public ResultObject resultObject;

    public static class ResultObject {
        public String RetCodeSub;
        public String RetMessageSub;
        public String AccessKeyId;
        public String AccessKeySecret;
        public String SecurityToken;
        public String BucketName;
        public String FileName;
        public String OssEndPoint;
        public String BackupOssEndPoint;
        public String BackupBucketName;
        public String IpAddress;
        public String BackupOssIpAddress;
        public String WishContent;
        public String ControlConfig;
        public String ossConfigBiz;
        public String wishControlBiz;
    }

    /**
     * A null Code or a missing result object makes the reply invalid, as does any code other than
     * the string "200".
     */
    public boolean isValid() {
        return "200".equals(Code) && resultObject != null;
    }

    public String getAccessKeyId() {
        return resultObject.AccessKeyId;
    }

    public String getAccessKeySecret() {
        return resultObject.AccessKeySecret;
    }

    public String getSecurityToken() {
        return resultObject.SecurityToken;
    }

    public String getBucketName() {
        return resultObject.BucketName;
    }

    public String getFileName() {
        return resultObject.FileName;
    }

    public String getOssEndPoint() {
        return resultObject.OssEndPoint;
    }

    public String getBackupOssEndPoint() {
        return resultObject.BackupOssEndPoint;
    }

    public String getBackupBucketName() {
        return resultObject.BackupBucketName;
    }

    public String getIpAddress() {
        return resultObject.IpAddress;
    }

    public String getBackupOssIpAddress() {
        return resultObject.BackupOssIpAddress;
    }

    public String getWishContent() {
        return resultObject.WishContent;
    }

    public String getControlConfig() {
        return resultObject.ControlConfig;
    }
}
