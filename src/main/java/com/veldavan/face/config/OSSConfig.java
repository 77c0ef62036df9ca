/*
 * Per-flow upload settings held in ToygerConfig. getFinalBucket reads BucketName, and VerifyTask
 * sends the whole object with each file upload. ossDomain starts at DOMAIN.
 */
package com.veldavan.face.config;

/**
 * 文件上传配置, 由 InitDevice 的应答生成
 */
public class OSSConfig {
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
    public String FileNamePrefix;
    public String OssEndPoint;
    public boolean useOSSAsPossible;
    public String backupOssEndPoint;
    public String backupBucketName;
    public String ossIpAddress;
    public String backupOssIpAddress;
    public OssDomain ossDomain = OssDomain.DOMAIN;
}
