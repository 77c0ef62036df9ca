/*
 * Network settings held by ToygerConfig and kept across release. isIPv6 stays true unless
 * DTFacadeExt.initNetwork sets it.
 */
package com.veldavan.face.network.model;

/**
 * 网络参数: 服务地址 (host[:port]) 与应用凭证由调用方设置
 */
public class NetworkEnv {
    public boolean isIPv6 = true;
    public String safHost;
    public String appKey;
    public String appSecret;
}
