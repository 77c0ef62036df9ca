/*
 * Keeps one static map: setResourceMap stores the given map itself, and release replaces it with a
 * new empty map rather than clearing it.
 */
package com.veldavan.face.utils;

import java.util.HashMap;

/**
 * 本次流程登记的资源 id, 流程结束时释放
 */
public class ResourceUtil {

    private static HashMap<String, Integer> sResourceMap = new HashMap<String, Integer>();

    public static void setResourceMap(HashMap<String, Integer> resourceMap) {
        sResourceMap = resourceMap;
    }

    public static void release() {
        sResourceMap = new HashMap<String, Integer>();
    }
}
