/*
 * Identity document fields, carried in ValidateParams and in the OcrDevice result.
 */
package com.veldavan.face.network.model;

/**
 * 证件 OCR 信息
 */
public class OCRInfo {
    public String name;
    public String num;
    public String certName;
    public String certNo;
}
