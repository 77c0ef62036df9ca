/*
 * Holds OssInteralCB, which OKHttpUpload fills with each upload's outcome.
 */
package com.veldavan.face.utils;

public class OSSUploadUtils {

    /**
     * 一次上传的结果
     */
    public static class OssInteralCB {
        public boolean success;
        public String errMsg;
    }
}
