/*
 * The request body passed to zimValidate under the "validateParams" key. VerifyTask sets zimId and
 * metaInfo, and sets data to the file name of the upload item with index 0, or null if there is
 * none. ocrInfo and the two video fields stay null on that path.
 */
package com.veldavan.face.network.request;

import com.veldavan.face.network.model.OCRInfo;

/**
 * zimValidate / zimNfcValidate 的请求参数
 */
public class ValidateParams {
    public String zimId;
    public String data;
    public String metaInfo;
    public OCRInfo ocrInfo;
    public String ossVerifyVideo;
    public String ossVerifyVideoMd5;

    public String getZimId() {
        return zimId;
    }

    public String getData() {
        return data;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public OCRInfo getOcrInfo() {
        return ocrInfo;
    }

    public String getOssVerifyVideo() {
        return ossVerifyVideo;
    }

    public String getOssVerifyVideoMd5() {
        return ossVerifyVideoMd5;
    }
}
