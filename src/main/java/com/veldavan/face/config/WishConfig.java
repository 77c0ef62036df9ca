package com.veldavan.face.config;

import android.text.TextUtils;

/**
 * 意愿认证配置
 */
public class WishConfig {
    public String wishContent;
    public String controlConfig;

    /**
     * @return the config, or null when there is no wish content
     */
    public static WishConfig parse(String wishContent, String controlConfig) {
        if (TextUtils.isEmpty(wishContent)) {
            return null;
        }
        WishConfig wishConfig = new WishConfig();
        wishConfig.wishContent = wishContent;
        wishConfig.controlConfig = controlConfig;
        return wishConfig;
    }
}
