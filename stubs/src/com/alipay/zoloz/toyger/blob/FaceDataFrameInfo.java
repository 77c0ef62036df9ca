/*
 * Stand-in for the face SDK's frame info holder: only the two static fields the SDK writes.
 */
package com.alipay.zoloz.toyger.blob;

public class FaceDataFrameInfo {
    public static String info_cache;
    public static boolean info_got;
}
