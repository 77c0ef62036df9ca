/*
 * Reports which expected classes the class loader cannot find, checking fixed name lists through
 * findMissingClass.
 */
package com.veldavan.face.utils;

/**
 * 混淆检查: 每个方法返回第一个找不到的类名, 都找到时返回 ""
 */
public class ProguardCheckUtil {

    public static String getInitClassCheckError() {
        return findMissingClass(
                "com.veldavan.face.ToygerConfig",
                "com.veldavan.face.log.RecordService",
                "com.veldavan.face.network.NetworkPresenter",
                "com.alipay.zoloz.toyger.SgomInfoManager");
    }

    public static String getClassFoundError() {
        return findMissingClass(
                "com.veldavan.face.ui.PortFaceLoadingActivity",
                "com.veldavan.face.ui.LandFaceLoadingActivity",
                "com.veldavan.face.request.VerifyTask",
                "com.veldavan.face.facadeverify.R");
    }

    public static String checkFaceGuardClass() {
        return findMissingClass("com.alipay.zoloz.toyger.blob.FaceDataFrameInfo");
    }

    public static String findMissingClass(String... classNames) {
        for (String className : classNames) {
            try {
                // Loads without initializing, so no static initializer runs during the check.
                Class.forName(className, false, ProguardCheckUtil.class.getClassLoader());
            } catch (Throwable t) {
                // Any Throwable counts as missing, and the first one found ends the search: if
                // RecordService and NetworkPresenter were both absent, getInitClassCheckError
                // would name only RecordService.
                return className;
            }
        }
        // Also returned for an empty argument list.
        return "";
    }
}
