package com.veldavan.face.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSON;

public class MiscUtil {

    /**
     * @return the parsed object, or null for a body that cannot be parsed
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
