/*
 * PortFaceLoadingActivity implements it for VerifyTask and calls ToygerConfig's instance.
 */
package com.veldavan.face.verify;

/**
 * 认证页面把结果码交回 DTFacade
 */
public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String msg);
}
