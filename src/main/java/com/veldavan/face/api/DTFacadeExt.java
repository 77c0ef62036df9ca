/*
 * Static setup helpers for the facade. initNetwork puts a fresh NetworkEnv into ToygerConfig, and
 * initNetworkProxy then hands that env to a NetworkPresenter, which becomes the config's proxy.
 * initNetwork must therefore run first; otherwise the presenter receives a null env under the
 * "networkEnv" key. validateSdk and checkClass return an empty string on success and a failure
 * text otherwise. initApdid stores the device token in the config before it reports the token.
 * verifyInit empties the pending uploads before a new flow.
 */
package com.veldavan.face.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.NetworkPresenter;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.utils.ProguardCheckUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * DTFacade 的网络、校验与设备 token 部分
 */
public class DTFacadeExt {

    public static void initNetwork(boolean isIPv6) {
        NetworkEnv env = new NetworkEnv();
        // This overrides NetworkEnv's default of true; safHost, appKey and appSecret stay null
        // until a caller sets them on this same object.
        env.isIPv6 = isIPv6;
        ToygerConfig.getInstance().setNetworkEnv(env);
    }

    /**
     * 网络代理为 NetworkPresenter, 使用 ToygerConfig 中的网络参数
     */
    public static void initNetworkProxy(Context context) {
        NetworkPresenter presenter = new NetworkPresenter();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("networkEnv", ToygerConfig.getInstance().getNetworkEnv());
        presenter.initNetwork(context, params);
        ToygerConfig.getInstance().setNetworkProxy(presenter);
    }

    /**
     * 签名校验: 宿主 App 的包必须带有签名证书
     *
     * @return "" when it does, a failure message otherwise
     */
    public static String validateSdk() {
        Context context = ToygerConfig.getInstance().getContext();
        try {
            // The context comes from ToygerConfig. If setContext was never called it is null, and
            // the resulting NullPointerException is caught below, so the check fails rather than
            // throws.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // A null or zero-length signature array counts as unsigned, exactly like a failed
            // package lookup.
            if (info.signatures != null && info.signatures.length > 0) {
                return "";
            }
        } catch (Throwable t) {
            // 视为未签名
        }
        return "SIGNATURE_CHECK_FAILED";
    }

    /**
     * @return the first missing class that the network path needs, or ""
     */
    public static String checkClass() {
        // The four names are checked in the order given, so the earliest missing one is reported
        // even when several are missing.
        return ProguardCheckUtil.findMissingClass(
                "com.alipay.face.network.PopNetHelper",
                "facadeverify.a",
                "com.alibaba.fastjson.JSONObject",
                "okhttp3.OkHttpClient");
    }

    /**
     * 获取设备 token, 存入 ToygerConfig 并通知回调
     */
    public static String initApdid(Context context, APICallback<String> callback) {
        String token = SgomInfoManager.getTokenResult(context);
        ToygerConfig.getInstance().setApdidDeviceToken(token);
        if (callback != null) {
            // A null or empty token is still stored in the config and still returned. Only the
            // callback learns of the problem, through onError with APDID_EMPTY.
            if (TextUtils.isEmpty(token)) {
                callback.onError("APDID_EMPTY", "device token is empty", null);
            } else {
                callback.onSuccess(token);
            }
        }
        return token;
    }

    public static void verifyInit() {
        // This drops files queued by the previous flow, so the next VerifyTask uploads only what
        // the new flow adds.
        FileUploadManager.getInstance().release();
    }
}
