/*
 * A plain holder that ToygerConfig.getAndroidClientConfig fills by parsing the client protocol
 * JSON. navi stays null when that JSON has no navi object.
 */
package com.veldavan.face.config;

/**
 * 客户端配置, 由服务端下发的 ControlConfig 解析而来
 */
public class AndroidClientConfig {
    public NaviConfig navi;
    public boolean mouthLiveness;

    public static class NaviConfig {
        public boolean needRareCharUi;

        public boolean isNeedRareCharUi() {
            return needRareCharUi;
        }
    }

    public NaviConfig getNavi() {
        return navi;
    }

    public boolean enableMouthLiveness() {
        return mouthLiveness;
    }
}
