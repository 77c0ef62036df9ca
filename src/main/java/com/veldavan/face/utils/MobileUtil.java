package com.veldavan.face.utils;

import java.util.Locale;

public class MobileUtil {

    /**
     * @return the system language without its region, for example "zh" for zh_CN
     */
    public static String getSystemLanguageWithoutRegion() {
        return Locale.getDefault().getLanguage();
    }
}
