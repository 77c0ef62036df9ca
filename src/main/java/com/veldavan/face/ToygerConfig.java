/*
 * The process-wide configuration of the SDK. Per-flow state (zimId, meta info, the result callback,
 * the OSS config, the code messages, ...) is dropped by release, which keeps only the process-wide
 * state: the context, the network env and proxy, and the apdid device token.
 */
package com.veldavan.face;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.network.IDTNetWokProxy;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance is reached through getInstance. release swaps in a new object rather
 * than clearing fields. Any reference taken before release keeps seeing the old per-flow values,
 * while later getInstance calls see the fresh object with declared defaults: empty guardToken,
 * rareName and rareIdNumber, and 20 for both timeouts.
 */
public class ToygerConfig {

    /**
     * This is not final because release replaces it. Code should read it through getInstance each
     * time instead of caching the object across flows.
     */
    private static ToygerConfig sInstance = new ToygerConfig();

    // 进程级状态, release 时保留
    private Context context;
    private NetworkEnv networkEnv;
    /**
     * VerifyTask uses this proxy for uploads and validation, and RecordService.reportLogs uses it
     * to send logs. While it is null, reportLogs returns and leaves its lines queued.
     */
    private IDTNetWokProxy networkProxy;
    /**
     * This holds the token stored by DTFacadeExt.initApdid. It is one of the four fields that
     * release carries over.
     */
    private String apdidDeviceToken;

    // 单次流程的状态
    private Context startContext;
    private String product;
    /**
     * guardToken, rareName and rareIdNumber start as empty strings rather than null, so their
     * getters never return null before a setter stores one.
     */
    private String guardToken = "";
    private String metaInfo;
    private int timeoutForInit = 20;
    /**
     * The unit is seconds: VerifyTask passes this value to latch.await with TimeUnit.SECONDS, so
     * the default 20 lets zimValidate answer for up to 20 s.
     */
    private int timeoutForVerify = 20;
    private String customerLan;
    private boolean enableImmersive;
    private boolean okHttpOpt;
    private boolean land;
    private IVerifyResultCallBack resultCallBack;
    private String zimId;
    private String androidClientProtocol;
    private boolean needEncryption;
    private long loadingStartTime;
    private String flowCode;
    private boolean nfcMode;
    private String nfcReadCount;
    private WishConfig wishConfig;
    private String multifactorCurrent;
    private String multifactorTotal;
    private String liveType;
    private boolean useMsgBox;
    private String rareName = "";
    private String rareIdNumber = "";
    /**
     * getFinalBucket reads BucketName from this config, and VerifyTask passes the whole object as
     * "ossConfig" with every file upload.
     */
    private OSSConfig aliyunOssConfig;
    /**
     * ensureChameleonParams merges these keys into the meta JSON. A null or empty object leaves
     * meta untouched.
     */
    private JSONObject chameleonParams;
    /**
     * The keys are result codes. A duplicate code overwrites the earlier message, and
     * getRetMessageSub returns null for an unknown code. release discards the map along with the
     * old instance.
     */
    private final Map<String, String> codeMessages = new HashMap<String, String>();

    public static ToygerConfig getInstance() {
        return sInstance;
    }

    /**
     * 清理单次流程的状态, 保留进程级状态
     */
    public void release() {
        // The new object starts from field initializers, and only the four process-level fields
        // are copied across.
        ToygerConfig fresh = new ToygerConfig();
        fresh.context = context;
        fresh.networkEnv = networkEnv;
        fresh.networkProxy = networkProxy;
        fresh.apdidDeviceToken = apdidDeviceToken;
        // The new object is published only after the copy, so getInstance never hands out the
        // fresh config without its context, network env, proxy and token.
        sInstance = fresh;
    }

    public void addCodeMessage(String code, String msg) {
        codeMessages.put(code, msg);
    }

    public String getRetMessageSub(String code) {
        return codeMessages.get(code);
    }

    /**
     * @return the client config parsed from the android client protocol, or null when none is held
     */
    public AndroidClientConfig getAndroidClientConfig() {
        // A null or empty protocol yields null, so callers must check the result before using navi
        // or mouthLiveness.
        if (TextUtils.isEmpty(androidClientProtocol)) {
            return null;
        }
        // This parses with fastjson. Malformed text makes parseObject throw, and nothing here
        // catches it.
        return JSON.parseObject(androidClientProtocol, AndroidClientConfig.class);
    }

    /**
     * @return meta with the held chameleon params added, or meta itself when none are held
     */
    public String ensureChameleonParams(String meta) {
        // With no params, meta is returned as given, even when it is not JSON.
        if (chameleonParams == null || chameleonParams.isEmpty()) {
            return meta;
        }
        JSONObject jsonObject = JSON.parseObject(meta);
        // Held params replace keys of the same name. For example, meta {"a":1,"b":2} with params
        // {"b":3} becomes {"a":1,"b":3}.
        jsonObject.putAll(chameleonParams);
        return jsonObject.toJSONString();
    }

    public String getFinalBucket() {
        // This returns null when no OSS config is held for this flow.
        return aliyunOssConfig == null ? null : aliyunOssConfig.BucketName;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getStartContext() {
        return startContext;
    }

    public void setStartContext(Context startContext) {
        this.startContext = startContext;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public NetworkEnv getNetworkEnv() {
        // This returns the held object itself. Setting a field on it, as the example does with
        // safHost after init, changes the env for every later reader.
        return networkEnv;
    }

    public void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    public IDTNetWokProxy getNetworkProxy() {
        return networkProxy;
    }

    public void setNetworkProxy(IDTNetWokProxy networkProxy) {
        this.networkProxy = networkProxy;
    }

    public String getGuardToken() {
        return guardToken;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public int getTimeoutForInit() {
        return timeoutForInit;
    }

    public void setTimeoutForInit(int timeoutForInit) {
        this.timeoutForInit = timeoutForInit;
    }

    public int getTimeoutForVerify() {
        return timeoutForVerify;
    }

    public void setTimeoutForVerify(int timeoutForVerify) {
        this.timeoutForVerify = timeoutForVerify;
    }

    public String getCustomerLan() {
        return customerLan;
    }

    public void setCustomerLan(String customerLan) {
        this.customerLan = customerLan;
    }

    public void setEnableImmersive(boolean enableImmersive) {
        this.enableImmersive = enableImmersive;
    }

    public void setOkHttpOpt(boolean okHttpOpt) {
        this.okHttpOpt = okHttpOpt;
    }

    public void setLand(boolean land) {
        this.land = land;
    }

    public IVerifyResultCallBack getResultCallBack() {
        return resultCallBack;
    }

    public void setResultCallBack(IVerifyResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
    }

    public String getZimId() {
        return zimId;
    }

    public void setZimId(String zimId) {
        this.zimId = zimId;
    }

    public String getApdidDeviceToken() {
        return apdidDeviceToken;
    }

    public void setApdidDeviceToken(String apdidDeviceToken) {
        this.apdidDeviceToken = apdidDeviceToken;
    }

    public void setAndroidClientProtocol(String androidClientProtocol) {
        this.androidClientProtocol = androidClientProtocol;
    }

    public boolean isNeedEncryption() {
        return needEncryption;
    }

    public long getLoadingStartTime() {
        return loadingStartTime;
    }

    public void setLoadingStartTime(long loadingStartTime) {
        this.loadingStartTime = loadingStartTime;
    }

    public String getFlowCode() {
        return flowCode;
    }

    public boolean isNFCMode() {
        return nfcMode;
    }

    public String getNfcReadCount() {
        return nfcReadCount;
    }

    public WishConfig getWishConfig() {
        return wishConfig;
    }

    public String getMultifactorCurrent() {
        return multifactorCurrent;
    }

    public String getMultifactorTotal() {
        return multifactorTotal;
    }

    public String getLiveType() {
        return liveType;
    }

    public void setUseMsgBox(boolean useMsgBox) {
        this.useMsgBox = useMsgBox;
    }

    public String getRareName() {
        return rareName;
    }

    public void setRareName(String rareName) {
        this.rareName = rareName;
    }

    public String getRareIdNumber() {
        return rareIdNumber;
    }

    public void setRareIdNumber(String rareIdNumber) {
        this.rareIdNumber = rareIdNumber;
    }

    public OSSConfig getAliyunOssConfig() {
        return aliyunOssConfig;
    }

    public void setAliyunOssConfig(OSSConfig aliyunOssConfig) {
        this.aliyunOssConfig = aliyunOssConfig;
    }
}
