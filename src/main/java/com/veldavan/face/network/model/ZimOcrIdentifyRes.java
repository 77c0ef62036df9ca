/*
 * The parsed OcrDevice reply. Its ResultObject field name matches the JSON key directly, and
 * isValid needs Code "200" and a non-null result object before OcrInfo can be read.
 */
package com.veldavan.face.network.model;

/**
 * OcrDevice 的应答
 */
public class ZimOcrIdentifyRes {
    public String Code;
    public String Message;
    public ResultObject ResultObject;

    public static class ResultObject {
        public String RetCodeSub;
        public String RetMessageSub;
        public OCRInfo OcrInfo;
    }

    public boolean isValid() {
        return "200".equals(Code) && ResultObject != null;
    }
}
