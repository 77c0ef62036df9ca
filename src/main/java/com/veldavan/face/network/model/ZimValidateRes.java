/*
 * The parsed verify reply. VerifyTask parses only the nested ResultObject, from the "data" entry
 * of the zimValidate callback, and reads its RetCodeSub. isValid needs Code "200" and a result
 * object. Both getters read through ResultObject and throw NullPointerException without one.
 */
package com.veldavan.face.network.model;

/**
 * VerifyDevice / VerifyDegradeDevice 的应答
 */
public class ZimValidateRes {
    public String Code;
    public String Message;
    public ResultObject ResultObject;

    public static class ResultObject {
        public String RetCodeSub;
        public String RetMessageSub;
        public String ProductRetCode;
        public String ValidationRetCode;
    }

    public boolean isValid() {
        return "200".equals(Code) && ResultObject != null;
    }

    public String getRetCodeSub() {
        return ResultObject.RetCodeSub;
    }

    public String getRetMessageSub() {
        return ResultObject.RetMessageSub;
    }
}
