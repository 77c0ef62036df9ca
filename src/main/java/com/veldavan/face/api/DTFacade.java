/*
 * Runs the SDK's face-verification flow. Static init prepares networking, preferences and logging,
 * then runs class and signature checks until one call passes them. getMetaInfo builds a JSON
 * string describing the device and the SDK, and also stores that string in ToygerConfig. preload
 * fetches model files ahead of time. An instance holds the application context: verify checks
 * state, copies caller options into the static UICustomParams and ToygerConfig, and launches a
 * loading activity. The flow ends in sendResponse, which maps the internal result code to a
 * numeric DTResponse code, logs it, delivers it to the IDTCallback and releases the shared
 * singletons.
 */
package com.veldavan.face.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerResponse;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.facadeverify.R;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.ui.LandFaceLoadingActivity;
import com.veldavan.face.ui.LandOpaqueFaceLoadingActivity;
import com.veldavan.face.ui.PortFaceLoadingActivity;
import com.veldavan.face.ui.PortOpaqueFaceLoadingActivity;
import com.veldavan.face.ui.UICustomParams;
import com.veldavan.face.ui.ZimActivityLifeCircle;
import com.veldavan.face.utils.LocalPreferencesUtil;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.face.utils.ModelDownloadUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ProguardCheckUtil;
import com.veldavan.face.utils.ResourceUtil;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-flow state (callback, start time) lives on the instance. The init flags and the device token
 * are static, so every instance in the process shares them.
 */
public class DTFacade {

    /**
     * Set only when init passes both the class check and the signature check. While it is false,
     * verify answers Z1036 and getMetaInfo calls init itself.
     */
    private static boolean isInited = false;
    /**
     * Holds the application context, or null when the constructor received null; in that case
     * verify answers Z1035 at once.
     */
    private Context ctx;
    /**
     * Assigned at the start of verify and cleared near the end of sendResponse. A second
     * sendResponse in the same flow therefore reaches no caller, but its cleanup still runs.
     */
    private IDTCallback zimCallback = null;

    /**
     * Guards delayInit so its body runs once per process; no shown code resets it.
     */
    private static boolean sDelayInited = false;

    /**
     * Takes the value initApdid returns right away, and the value from its callbacks later. It
     * holds an empty string after a failure, and getMetaInfo then refills it from
     * SgomInfoManager.getTokenResult.
     */
    private static String deviceToken;

    /**
     * Stays zero until verify reaches the activity launch; sendResponse subtracts it from the
     * current time to report timeCost.
     */
    private long flowStartTime = 0;

    public DTFacade(Context context) {
        // The raw context, which may be an Activity, is stored before it is narrowed. verify
        // starts the loading screen from this start context and adds FLAG_ACTIVITY_NEW_TASK only
        // when it is not an Activity.
        ToygerConfig.getInstance().setStartContext(context);
        if (context != null) {
            // Narrows to the application context so the instance never keeps an Activity alive.
            context = context.getApplicationContext();
        }
        this.ctx = context;
    }

    /**
     * sdk初始化方法，可有可无
     *
     * @param ctx
     * @param params
     * @return 0表示初始化成功，-1表示存在参数问题，-2表示签名校验失败，-3表示类混淆不一致
     */
    public static int init(Context ctx, Map<String, Object> params) {
        // A null context returns -1 before any shared state is touched.
        if (ctx == null) {
            return -1;
        }
        // avoid memory leak
        final Context finalContext = ctx.getApplicationContext();
        // Context and preferences are refreshed on every call, even after a successful init,
        // because this runs before the isInited check.
        ToygerConfig.getInstance().setContext(finalContext);
        LocalPreferencesUtil.init(finalContext);

        // After one success, later calls return here and skip network, logging and checks. A -2 or
        // -3 result leaves isInited false, so the next call repeats the whole setup.
        if (isInited) {
            return 0;
        }

        // 初始化网络接口
        if (params != null && params.containsKey("isIPv6")) {
            Object obj = params.get("isIPv6");
            if (obj instanceof Boolean) {
                DTFacadeExt.initNetwork((Boolean) obj);
            } else {
                DTFacadeExt.initNetwork(true);
            }
        } else {
            DTFacadeExt.initNetwork(true);
        }
        // network proxy
        DTFacadeExt.initNetworkProxy(finalContext);
        // 初始化记录日志服务
        String product = finalContext.getPackageName();
        // The config's product is a fixed label, but the log service is started with the host
        // app's package name.
        ToygerConfig.getInstance().setProduct("aliyun");
        RecordService.getInstance().initSDK(finalContext, product);
        RecordService.getInstance().reportLogs();

        // proguard check
        String msg = ProguardCheckUtil.getInitClassCheckError();
        if (!TextUtils.isEmpty(msg)) {
            return -3;
        }
        // check sign
        msg = DTFacadeExt.validateSdk();
        if (!TextUtils.isEmpty(msg)) {
            return -2;
        }
        isInited = true;
        return 0;
    }

    /**
     * Routes SgomInfoManager's reports and exceptions into RecordService, then calls initEnv. Both
     * delayInit and each verify call it, so the reporter is registered again for every flow.
     */
    private static void initSgomInfo(Context ctx) {
        SgomInfoManager.setContext(ctx, new SgomInfoManager.IReport() {
            @Override
            public void onReport(String apiName, String key, Throwable e, String... param) {
                // When a throwable comes with the report, the varargs are copied into a growable
                // list, because Arrays.asList is fixed-size. The key defaults to "errMsg" and is
                // appended with the stack trace as one key/value pair. For example, param
                // ["a","b"] with key null becomes ["a","b","errMsg",trace].
                if (e != null) {
                    List<String> arrays = new ArrayList<>();
                    if (param != null && param.length > 0) {
                        arrays = new ArrayList<String>(Arrays.asList(param));
                    }
                    if (TextUtils.isEmpty(key)) {
                        key = "errMsg";
                    }
                    arrays.add(key);
                    arrays.add(RecordService.getStackTraceString(e));
                    param = arrays.toArray(new String[0]);
                }
                RecordService.getInstance().recordEvent(4, apiName, param);
            }

            @Override
            public void onException(Throwable e) {
                RecordService.getInstance().recordException(e);
            }
        });
        SgomInfoManager.initEnv();
    }

    /*
     * 只执行一次的延时初始化: SgomInfo、apdid 以及其他初始化操作
     * 已初始化过返回 true
     */
    private static boolean delayInit(Context ctx) {
        // Returns true on every call after the first; verify uses that result to decide whether to
        // request the device token again.
        if (sDelayInited) {
            return true;
        }
        // The flag is set before the work starts, so an exception further down still prevents a
        // second attempt.
        sDelayInited = true;

        // 初始化SgomInfo
        initSgomInfo(ctx);

        // 初始化apdid
        deviceToken = DTFacadeExt.initApdid(ctx, new APICallback<String>() {
            @Override
            public void onSuccess(String s) {
                deviceToken = s;
                getMetaInfo(ctx, null);
            }

            @Override
            public void onError(String errorCode, String msg, String rpcId) {
                // APDID 当前不重试,失败情况下为 ""
                deviceToken = "";
                // The token is now empty, so this getMetaInfo call regenerates it through
                // SgomInfoManager.getTokenResult.
                getMetaInfo(ctx, null);
            }
        });

        // Defaults to IPv6 when no network environment has been set, which matches the default in
        // init.
        boolean isIPv6 = true;
        NetworkEnv env = ToygerConfig.getInstance().getNetworkEnv();
        if (env != null) {
            isIPv6 = env.isIPv6;
        }
        // 其他需要延时初始化的方法
        DTFacadeFaceExt.initOthers(ctx, isIPv6);
        //多语言预加载
        MultiLangUtils.preload(ctx);
        // False tells the caller that this call did the one-time work, including the token
        // request.
        return false;
    }

    /*
     * MetaInfo 可有可无
     *
     * 获取MetaInfo, 该MetaInfo是包括了设备信息，环境信息等
     * > params: 暂时为空
     */
    public static String getMetaInfo(Context ctx, Map<String, Object> params) {
        // Delegates with hasGuardToken false, so the guardToken key is left out.
        return getMetaInfo(ctx, params, false);
    }

    /**
     * Side effects come before the JSON: init may run, delayInit runs, and an empty deviceToken is
     * regenerated. The finished string is saved into ToygerConfig as well as returned.
     */
    public static String getMetaInfo(Context ctx, Map<String, Object> params, boolean hasGuardToken) {

        if (ctx != null && !isInited) {
            // 如果之前没有调用过init, 那么在这里初始化一次。
            init(ctx, params);
        }

        if (ctx != null) {
            ctx = ctx.getApplicationContext();
        }
        // Must run before deviceToken is read, because on the first call it sets the token from
        // initApdid.
        delayInit(ctx);

        JSONObject jsonObject = new JSONObject();
        // An empty token, on the first call or after an initApdid failure, is regenerated
        // synchronously here.
        if (TextUtils.isEmpty(deviceToken)) {
            // 重新生成 token
            deviceToken = SgomInfoManager.getTokenResult(ctx);
        }
        jsonObject.put("apdidToken", deviceToken);
        jsonObject.put("appName", ctx == null ? "" : ctx.getPackageName());
        String appVersion = "";
        // 获取 App 版本
        try {
            // Any failure, such as a missing package entry, is swallowed and leaves appVersion as
            // an empty string.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        }catch (Throwable t){
            // do nothing
        }
        jsonObject.put("appVersion", appVersion);
        jsonObject.put("deviceModel", Build.MODEL);
        jsonObject.put("deviceType", "android");
        jsonObject.put("osVersion", Build.VERSION.RELEASE);
        jsonObject.put("bioMetaInfo", "7.1.5:393216,0");
        jsonObject.put("zimVer", "1.0.0");
        jsonObject.put("sdkVersion", "2.3.54");
        // Reported as "Y" or "N" depending on whether the device declares FEATURE_NFC.
        jsonObject.put("nfcSupport", ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) ? "Y": "N");
        jsonObject.put("sessionId", RecordService.getInstance().getSessionId());
        try {
            jsonObject.put("voiceSdkVersion", "1.0.0");
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        // 确保SgomInfoManager 是初始化了
        // add security version
        String secVersion = SgomInfoManager.initEnv();
        if (!TextUtils.isEmpty(secVersion)) {
            jsonObject.put("securityVersion", secVersion);
            String dsVersion = SgomInfoManager.getDeepSecVersion();
            if (!TextUtils.isEmpty(dsVersion)) {
                jsonObject.put("deepSecVersion", dsVersion);
            }
            String channel = SgomInfoManager.getSecChannel();
            if (!TextUtils.isEmpty(channel)) {
                jsonObject.put("securityChannel", channel);
            }
        }
        // add face guard version
        String guardVersion = DTFacadeFaceExt.getFaceGuardVersion();
        if (!TextUtils.isEmpty(guardVersion)) {
            jsonObject.put("guardVersion", guardVersion);
        }
        // 是否包含guardToken
        if (hasGuardToken) {
            jsonObject.put("guardToken", ToygerConfig.getInstance().getGuardToken());
        }

        String result = jsonObject.toJSONString();
        // 确保有ChameleonParams的数据
        result = ToygerConfig.getInstance().ensureChameleonParams(result);
        ToygerConfig.getInstance().setMetaInfo(result);
        return result;
    }

    /**
     * 远程下载模型
     * @param context
     * @param params
     * @param callback
     */
    public static void preload(Context context, Map<String, Object> params, APICallback<String> callback){
        // With no context there is nothing to download, so the callback's onError receives the
        // session id as its message and the method returns.
        if (context == null) {
            if (callback != null) {
                callback.onError("NULL-PARAMS", RecordService.getInstance().getSessionId(), null);
            }
            return;
        }
        ToygerConfig.getInstance().setContext(context.getApplicationContext());
        LocalPreferencesUtil.init(context);
        // Each URL is taken only if it is a String, and a missing or non-String value gives an
        // empty list. For example, {"modelURL": s, "mouthModelURL": 5} yields one face URL and
        // empty quality and mouth lists.
        Object url = params != null ? params.get("modelURL") : null;
        ArrayList<String> faceUrlList = new ArrayList<String>();
        if (url != null && url instanceof String) {
            faceUrlList.add((String) url);
        }
        url = params != null ? params.get("qualityModelURL") : null;
        ArrayList<String> qualityUrlList = new ArrayList<String>();
        if (url != null && url instanceof String) {
            qualityUrlList.add((String) url);
        }
        url = params != null ? params.get("mouthModelURL") : null;
        ArrayList<String> mouthUrlList = new ArrayList<String>();
        if (url != null && url instanceof String) {
            mouthUrlList.add((String) url);
        }
        // 远程下载模型.
        ModelDownloadUtil.checkAndDownloadModelAsync(context, faceUrlList, qualityUrlList, mouthUrlList, true, callback);

        //多语言
        MultiLangUtils.customerLanguage(params, "preload");
        MultiLangUtils.preload(context);
    }

    /**
     * 支持Activity切换时，更新context
     * */
    public void updateContext(Context context) {
        // Any error is swallowed, so an Activity switch never throws from this method.
        try {
            ToygerConfig.getInstance().setStartContext(context);
        }catch (Throwable t){
            // do nothing
        }
    }

    /*
     * 检测方法, 一定需要获取了zimId 之后才可以唤起人脸识别摄像头
     *
     * params: zimId 接口返回的数据
     *         dataFields 扩展参数
     */
    public void verify(final String zimId, boolean useMsgBox, final HashMap<String, String> dataFields, IDTCallback callback) {
        // The callback is stored first so that even the earliest failure, a null context, reaches
        // the caller through sendResponse.
        this.zimCallback = callback;
        if (ctx == null) {
            sendResponse(zimId, "Z1035");
            return;
        }
        ToygerConfig.getInstance().setProduct("aliyun");
        RecordService.getInstance().reportLogs();
        // The log file path and the log service are reset for each flow and tagged with this
        // flow's id.
        RecordService.getInstance().resetLogFilePath(ctx);
        RecordService.getInstance().init(ctx, zimId);
        RecordService.getInstance().recordEvent(2, "zimstart", "zimId", zimId, "callbackIsNotNull", String.valueOf(callback != null));

        // Only one verify runs at a time. A live verify activity makes this call answer Z1024, and
        // sendResponse then tears down the shared state. After that the existing activity is
        // closed and the work state is reset.
        if (ZimActivityLifeCircle.getInstance().hasVerifyActivity()) {
            sendResponse(zimId, "Z1024");
            ZimActivityLifeCircle.getInstance().finishActivity();
            DTFacadeFaceExt.initWorkState();
            return;
        }

        // Each resource group sits in its own try, so a missing resource loses only its group and
        // is logged as a resourceEx event. ResourceUtil receives the map, and sendResponse
        // releases it at the end of the flow.
        HashMap<String, Integer> resourceMap = new HashMap<String, Integer>();
        try {
            resourceMap.put("toyger_circle_progress_foreground", R.color.toyger_circle_progress_foreground);
        } catch (Throwable t) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(t));
        }
        try {
            resourceMap.put("dtf_audio_on", R.mipmap.dtf_audio_on);
        } catch (Throwable t) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(t));
        }
        // DTFacade 注册资源
        try {
            //phone state page
            resourceMap.put("comm_stage_icon", R.mipmap.comm_stage_icon);
            resourceMap.put("comm_stage_finish_icon", R.mipmap.comm_stage_finish_icon);
            //notice page
            resourceMap.put("dtf_ocr_icon_notice", R.mipmap.dtf_ocr_icon_notice);
            resourceMap.put("ocr_take_photo_confirm", R.mipmap.ocr_take_photo_confirm);
            //notice page color
            resourceMap.put("dtf_ocr_theme", R.color.dtf_ocr_theme);
            resourceMap.put("dtf_ocr_notice_bg", R.color.dtf_ocr_notice_bg);
        } catch (Throwable t) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(t));
        }
        try {
            //nfc page color
            resourceMap.put("dtf_color_signal", R.color.dtf_color_signal);
            resourceMap.put("dtf_color_signal_gray", R.color.dtf_color_signal_gray);
            resourceMap.put("dtf_color_reading_signal_gray", R.color.dtf_color_reading_signal_gray);
            resourceMap.put("dtf_color_nfc_main_color", R.color.dtf_color_nfc_main_color);
            //nfc page
            resourceMap.put("dtf_read_success", R.mipmap.dtf_read_success);
            resourceMap.put("dtf_read_error", R.mipmap.dtf_read_error);
            resourceMap.put("dtf_finger", R.mipmap.dtf_finger);
            resourceMap.put("dtf_idcard", R.mipmap.dtf_idcard);
            resourceMap.put("dtf_nfc_reading_bg", R.mipmap.dtf_nfc_reading_bg);
        } catch (Throwable t) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(t));
        }
        ResourceUtil.setResourceMap(resourceMap);

        // The three checks are chained: each later check runs only while no error has been found.
        // The first non-empty message ends the flow with Z1056.
        String classError = ProguardCheckUtil.getClassFoundError();
        if (TextUtils.isEmpty(classError)) {
            classError = DTFacadeExt.checkClass();
        }
        if (TextUtils.isEmpty(classError)) {
            classError = ProguardCheckUtil.checkFaceGuardClass();
        }
        if (!TextUtils.isEmpty(classError)) {
            RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", classError);
            sendResponse(zimId, "Z1056");
            return;
        }

        // The validation message itself is passed on as the result code. sendResponse maps any
        // value not in its lists to 1001.
        String msg = DTFacadeExt.validateSdk();
        // sdk的签名校验失败
        if (!TextUtils.isEmpty(msg)) {
            sendResponse(zimId, msg);
            return;
        }

        // init must already have succeeded; verify does not call init itself.
        if (!isInited) {
            // 初始化不正确
            sendResponse(zimId, "Z1036");
            return;
        }

        // A null or empty id ends the flow with Z1037, and that same value is passed on as the
        // response id.
        if (zimId == null || zimId.isEmpty()) {
            sendResponse(zimId, "Z1037");
            return;
        }

        initSgomInfo(ctx);

        // The token is requested again when delayInit had already run earlier (it returned true)
        // or when the token is empty. On the very first run, delayInit has just made the request,
        // which avoids a duplicate.
        if (delayInit(ctx) || TextUtils.isEmpty(deviceToken)) {
            deviceToken = DTFacadeExt.initApdid(ctx, new APICallback<String>() {
                @Override
                public void onSuccess(String s) {
                    deviceToken = s;
                    getMetaInfo(ctx, null);
                }

                @Override
                public void onError(String errorCode, String msg, String rpcId) {
                    deviceToken = "";
                    getMetaInfo(ctx, null);
                }
            });
        }
        DTFacadeExt.verifyInit();

        DTFacadeFaceExt.init();

        DTFacadeWishExt.init();

        DTFacadeExt.initNetworkProxy(ctx);

        DTFacadeFaceExt.initWorkState();

        // The flow id is published to FaceDataFrameInfo's static field alongside ToygerConfig's
        // copy below.
        FaceDataFrameInfo.info_cache = zimId;
        // 记录verify 信息
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add("status");
        if (TextUtils.isEmpty(deviceToken)) {
            parameters.add("false");
        } else {
            parameters.add("true");
        }
        parameters.add("token");
        parameters.add(TextUtils.isEmpty(deviceToken) ? "NULL" : deviceToken);
        parameters.add("archABI");
        parameters.add(Build.CPU_ABI);
        if (dataFields != null) {
            for (String key : dataFields.keySet()) {
                parameters.add(key);
                String value = dataFields.get(key);
                if (TextUtils.isEmpty(value)) {
                    parameters.add("NULL");
                } else {
                    parameters.add(value);
                }
            }
        }
        RecordService.getInstance().recordEvent(2, "verifyGetSession", parameters.toArray(new String[0]));

        // ToygerConfig is prepared for this flow: the client protocol is cleared, and the flow id
        // and context are set.
        ToygerConfig.getInstance().setAndroidClientProtocol(null);
        ToygerConfig.getInstance().setZimId(zimId);
        ToygerConfig.getInstance().setContext(ctx);
        // 更新 sgom 信息
        SgomInfoManager.updateSgomInfo(1544293176, null);
        FaceDataFrameInfo.info_got = false;
        ToygerConfig.getInstance().setUseMsgBox(useMsgBox);
        // Every option is either read from dataFields or reset to a default, because
        // UICustomParams is static and would otherwise keep the previous flow's values.
        if (dataFields != null) {
            if (dataFields.containsKey("ext_params_key_ocr_bottom_button_color")) {
                String configValue = dataFields.get("ext_params_key_ocr_bottom_button_color");
                if (!TextUtils.isEmpty(configValue)) {
                    try {
                        // The parse serves only as validation. "#FF8800" is kept, while "12345"
                        // throws and clears the color to null.
                        Color.parseColor(configValue);
                        //如果没抛异常,则说明该字符串是正常的16进制
                        UICustomParams.OCR_BOTTOM_COLOR = configValue;
                    } catch (Exception e) {
                        UICustomParams.OCR_BOTTOM_COLOR = null;
                    }
                } else {
                    UICustomParams.OCR_BOTTOM_COLOR = null;
                }
            }
            if (dataFields.containsKey("ext_params_key_face_progress_color")) {
                String configValue = dataFields.get("ext_params_key_face_progress_color");
                if (!TextUtils.isEmpty(configValue)) {
                    try {
                        Color.parseColor(configValue);
                        //如果没抛异常,则说明该字符串是正常的16进制
                        UICustomParams.FACE_PROGRESS_COLOR = configValue;
                    } catch (Exception e) {
                        UICustomParams.FACE_PROGRESS_COLOR = null;
                    }
                } else {
                    UICustomParams.FACE_PROGRESS_COLOR = null;
                }
            }
            if (dataFields.containsKey("ext_params_key_top_tip_index")){
                String configValue = dataFields.get("ext_params_key_top_tip_index");
                // Only the value ext_params_key_tip_index_tt sets the top tip text, resolved
                // through MultiLangUtils against the start context.
                if (!TextUtils.isEmpty(configValue) && configValue != null) {
                    switch (configValue) {
                        case "ext_params_key_tip_index_tt":
                            UICustomParams.TOP_TIP_TEXT = MultiLangUtils.getLanguageValue(ToygerConfig.getInstance().getStartContext(),
                                            "scanCompare", R.string.dtf_tantan_top_tip_text);
                            break;
                    }
                }
            }
            //是否开启webview渲染
            if (dataFields.containsKey("ext_params_key_open_webview_render")) {
                // Only the exact string "true" enables the option; "TRUE" or "1" turn it off.
                UICustomParams.OPEN_WEBVIEW_RENDER = "true".equals(dataFields.get("ext_params_key_open_webview_render"));
            } else {
                UICustomParams.OPEN_WEBVIEW_RENDER = false;
            }
            if (dataFields.containsKey("params_key_need_permission_toast")) {
                // 如果传入需要并且需要权限引导.
                UICustomParams.NEED_DEFAULT_PERMISSION_TOAST_DURATION = 2000;
                if ("true".equals(dataFields.get("params_key_need_permission_toast"))) {
                    try {
                        String durationStr = dataFields.get("params_key_need_permission_toast_duration");
                        if (!TextUtils.isEmpty(durationStr)) {
                            long duration = Long.parseLong(durationStr);
                            UICustomParams.NEED_DEFAULT_PERMISSION_TOAST_DURATION = duration;
                        }
                    } catch (Throwable t) {
                        RecordService.getInstance().recordException(t);
                    }
                    UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = true;
                } else {
                    UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
                }
            } else {
                UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
            }
            if (dataFields.containsKey("params_key_need_face_notice")) {
                // 是否需要人脸notice页
                String needFaceNotice = dataFields.get("params_key_need_face_notice");
                UICustomParams.NEED_FACE_NOTICE = "true".equals(needFaceNotice);
            } else {
                UICustomParams.NEED_FACE_NOTICE = false;
            }
            // 身份认证时的流程进度显示，可选参数
            if (dataFields.containsKey("ext_params_key_auth_workflow_progress_show")) {
                UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW = "true".equals(dataFields.get("ext_params_key_auth_workflow_progress_show"));
            } else {
                UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW = false;
            }
            // 初始化超时时间设置，可选参数
            if (dataFields.containsKey("ext_params_key_timeout_for_init")) {
                String time = dataFields.get("ext_params_key_timeout_for_init");
                // The timeout is clamped to at least 1. For example, "30" gives 30, "0" or "-5"
                // gives 1, and "abc" or a null value throws NumberFormatException and keeps 20.
                int interval = 20;
                try {
                    // 最小值 1 s
                    interval = Math.max(1, Integer.parseInt(time));
                }catch (NumberFormatException e) {
                    // 使用默认值
                }
                ToygerConfig.getInstance().setTimeoutForInit(interval);
            } else {
                ToygerConfig.getInstance().setTimeoutForInit(20);
            }
            // verify 超时时间设置，可选参数
            if (dataFields.containsKey("ext_params_key_timeout_for_verify")) {
                String time = dataFields.get("ext_params_key_timeout_for_verify");
                // Uses the same rule as the init timeout: the value is clamped to at least 1, and
                // unparsable or null values fall back to 20.
                int interval = 20;
                try {
                    // 最小值 1 s
                    interval = Math.max(1, Integer.parseInt(time));
                }catch (NumberFormatException e) {
                    // 使用默认值
                }
                ToygerConfig.getInstance().setTimeoutForVerify(interval);
            } else {
                ToygerConfig.getInstance().setTimeoutForVerify(20);
            }
            // 沉浸式模式配置参数，可选参数
            if (dataFields.containsKey("ext_params_key_open_fullscreen")) {
                if ("false".equals(dataFields.get("ext_params_key_open_fullscreen"))) {
                    ToygerConfig.getInstance().setEnableImmersive(true);
                }
            }
            // app内部传入语言设置参数，可选参数 ext_params_key_languageFromApp
            if (dataFields.containsKey("ext_params_key_languageFromApp")) {
                Map<String, Object> languageMap = new HashMap<>();
                languageMap.put("ext_params_key_languageFromApp", dataFields.get("ext_params_key_languageFromApp"));
                MultiLangUtils.customerLanguage(languageMap, "verify");
            }
            //是否开启 okHttp 优化
            if (dataFields.containsKey("ext_params_key_ok_http_opt")) {
                // Boolean.parseBoolean ignores case and returns false for null. For example,
                // "True" enables the optimization and "yes" disables it.
                boolean useOkHttpOpt = false;
                try {
                    useOkHttpOpt = Boolean.parseBoolean(dataFields.get("ext_params_key_ok_http_opt"));
                }catch (Throwable t) {
                    RecordService.getInstance().recordEvent(4, "errMsg", Log.getStackTraceString(t));
                }
                ToygerConfig.getInstance().setOkHttpOpt(useOkHttpOpt);

            }
            // loading页水波纹动画是否关闭，可选参数
            if (dataFields.containsKey("ext_params_key_wave_animate_close")) {
                // Only the exact string "true" turns the wave animation off; any other value, or a
                // missing key, keeps it on.
                if ("true".equals(dataFields.get("ext_params_key_wave_animate_close"))) {
                    UICustomParams.APPLY_WAVE_LOADING = false;
                } else {
                    UICustomParams.APPLY_WAVE_LOADING = true;
                }
            } else {
                UICustomParams.APPLY_WAVE_LOADING = true;
            }
            // 自定义人脸提示框大小参数，可选参数 L M S, 区分大小写
            if (dataFields.containsKey("ext_params_key_face_circle_size")) {
                // The match is case-sensitive. For example, "l", "XL" or null all fall back to
                // "M".
                String circleSize = dataFields.get("ext_params_key_face_circle_size");
                if (circleSize == null) {
                    UICustomParams.FACE_CIRCLE_SIZE = "M";
                } else {

                    switch (circleSize) {
                        case "L":
                        case "M":
                        case "S":
                            UICustomParams.FACE_CIRCLE_SIZE = circleSize;
                            break;
                        default:
                            UICustomParams.FACE_CIRCLE_SIZE = "M";
                    }
                }
            } else {
                UICustomParams.FACE_CIRCLE_SIZE = "M";
            }

        } else {
            // With no dataFields at all, the main UI options and both timeouts go back to their
            // defaults, and the language is set to the system language without its region.
            UICustomParams.OCR_BOTTOM_COLOR = null;
            UICustomParams.FACE_PROGRESS_COLOR = null;
            UICustomParams.TOP_TIP_TEXT = "";
            UICustomParams.OPEN_WEBVIEW_RENDER = false;
            UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
            UICustomParams.FACE_CIRCLE_SIZE = "M";
            UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW = false;
            ToygerConfig.getInstance().setTimeoutForInit(20);
            ToygerConfig.getInstance().setTimeoutForVerify(20);
            // 设置默认语言为系统语言
            ToygerConfig.getInstance().setCustomerLan(MobileUtil.getSystemLanguageWithoutRegion());
        }

        // Built after all options are applied and with the guard token included, then passed to
        // the loading activity as an extra.
        final String metaInfo = DTFacade.getMetaInfo(ctx, null, true);

        // Uses the context given to the constructor or to updateContext, and falls back to the
        // application context when none was stored.
        Context startContext = ToygerConfig.getInstance().getStartContext();
        if (startContext == null) {
            startContext = ctx;
        }

        Intent intent = null;
        // Landscape is chosen only when the value equals ext_params_val_screen_land; any other
        // value gives portrait.
        if (dataFields != null && dataFields.containsKey("ext_params_key_screen_orientation")
                && dataFields.get("ext_params_key_screen_orientation")
                .equals("ext_params_val_screen_land")) {

            //横屏
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent = new Intent(startContext, LandOpaqueFaceLoadingActivity.class);
            } else {
                intent = new Intent(startContext, LandFaceLoadingActivity.class);
            }
            intent.putExtra("ext_params_key_screen_orientation", dataFields.get("ext_params_key_screen_orientation"));
            ToygerConfig.getInstance().setLand(true);
        } else {

            //竖屏
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent = new Intent(startContext, PortOpaqueFaceLoadingActivity.class);
            } else {
                intent = new Intent(startContext, PortFaceLoadingActivity.class);
            }
            ToygerConfig.getInstance().setLand(false);
        }
        intent.putExtra("toyger_meta_info", metaInfo);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(startContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("comeFrom", DTFacade.class.getName());

        // Activities report their result through this callback. When it is called off the main
        // thread, it posts itself to the main looper, so sendResponse always runs on the main
        // thread and reads the flow id from ToygerConfig at that moment.
        ToygerConfig.getInstance().setResultCallBack(new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(final String responseCode, final String msg) {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    DTFacade.this.sendResponse(ToygerConfig.getInstance().getZimId(), responseCode);
                } else {
                    // 切回主线程回调
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendResAndExit(responseCode, msg);
                        }
                    });
                }
            }
        });

        DTFacadeFaceExt.initCallBack(this, dataFields, intent);

        // Recorded just before launch, so timeCost measures the time from here to sendResponse.
        flowStartTime = System.currentTimeMillis();
        startContext.startActivity(intent);
    }

    /*
     * 回调接口
     *
     * params: zimId 本次sdk检测的id，该id贯穿整个SDK流程
     *         code  returnCode
     */
    public void sendResponse(String zimId, String code) {
        // A null or empty code is treated as Z1000.
        if (TextUtils.isEmpty(code)) {
            code = "Z1000";
        }
        long time = System.currentTimeMillis() - flowStartTime;
        // Without a callback the mapping and logging are skipped, but the cleanup at the end still
        // runs.
        if (zimCallback != null) {
            final DTResponse response = new DTResponse();
            response.reason = code;
            // The flow id is sent as both msg and id.
            response.msg = zimId;
            response.id = zimId;
            response.deviceToken = ToygerConfig.getInstance().getApdidDeviceToken();
            response.retMessageSub = ToygerConfig.getInstance().getRetMessageSub(code);
            DTFacadeFaceExt.updateResult(response, time, ToygerResponse.getInstance(), ToygerConfig.getInstance());
            // Mapping, for example: Z5120 or Z6000 give 1000. "VerifyError|Z9" gives 2006 with
            // reason Z9, and "VerifyError|a|b" or A7001 give 2006 with the reason unchanged. Codes
            // in the next list give 2002, the 1003 list gives 1003, "2003" gives 2003, and
            // everything else, such as Z1024 or Z1056, gives 1001.
            if ("Z5120".equals(code) || "Z6000".equals(code)) {
                response.code = 1000;
            } else if (code.startsWith("VerifyError|")
                    || code.equals("A7001")) {
                String[] array = code.split("\\|");
                if (2 == array.length) {
                    response.reason = array[1];
                }
                response.code = 2006;
            } else if ("Z1025".equals(code)
                    || "Z1026".equals(code)
                    || "Z1027".equals(code)
                    || "Z1011".equals(code)
                    || "Z1012".equals(code)
                    || "Z1028".equals(code)
                    || "2002".equals(code)
                    || "Z1040".equals(code)
                    || "Z1042".equals(code)
                    || "Z1043".equals(code)
                    || "Z5116".equals(code)
                    || "Z6002".equals(code)
            ) {
                response.code = 2002;
            } else if (code.equals("Z1008")
                    || code.equals("Z1009")
                    || code.equals("Z1005")
                    || code.equals("Z1006")
                    || code.equals("Z1013")
                    || code.equals("Z1041")
                    || code.equals("Z1044")
                    || code.equals("Z3001")
            ) {
                response.code = 1003;
            } else if (code.equals("2003")) {
                response.code = 2003;
            } else {
                response.code = 1001;
            }

            ArrayList<String> params = new ArrayList<>();
            params.add("code");
            params.add(String.valueOf(response.code));
            params.add("reason");
            params.add(response.reason);
            params.add("msg");
            params.add(response.msg);
            params.add("retMessageSub");
            params.add(response.retMessageSub);

            // A face model path is reported only when no face model is bundled in assets. It is
            // taken from the stored preference first, then from a valid downloaded file, and
            // otherwise the key name itself is written.
            if (!ModelDownloadUtil.hasAssetFaceModel(ctx)) {
                String modelPath = LocalPreferencesUtil.getString(
                        "faceModelURL",
                        null
                );
                if (modelPath == null) {
                    File validFaceModelFile = ModelDownloadUtil.chooseValidFaceModel(ctx);
                    if (validFaceModelFile != null) {
                        modelPath = validFaceModelFile.getAbsolutePath();
                    } else {
                        modelPath = "faceModelURL";
                    }
                }
                params.add("faceModelURL");
                params.add(modelPath);
            }

            AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
            // A mouth model path is reported only when a client config exists, mouth liveness is
            // enabled, and no mouth model is bundled in assets.
            if (androidClientConfig != null && androidClientConfig.enableMouthLiveness() && !ModelDownloadUtil.hasAssetMouthModel(ctx)) {
                String modelPath = LocalPreferencesUtil.getString(
                        "mouthModelURL",
                        null
                );
                if (modelPath == null) {
                    File validMouthModelFile = ModelDownloadUtil.chooseValidMouthModel(ctx);
                    if (validMouthModelFile != null) {
                        modelPath = validMouthModelFile.getAbsolutePath();
                    } else {
                        modelPath = "mouthModelURL";
                    }
                }
                params.add("mouthModelURL");
                params.add(modelPath);
            }
            params.add("encrypted");
            params.add(ToygerConfig.getInstance().isNeedEncryption() ? "1" : "0");
            params.add("timeCost");
            params.add(String.valueOf(time));
            long loadingStartTime = ToygerConfig.getInstance().getLoadingStartTime();
            // loadingCost is added only when a loading start time was recorded, that is, when it
            // is non-zero.
            if (loadingStartTime != 0) {
                params.add("loadingCost");
                params.add(String.valueOf(System.currentTimeMillis() - loadingStartTime));
            }

            String flowCode = ToygerConfig.getInstance().getFlowCode();
            // A reason starting with Z51, possibly taken from a VerifyError split, replaces the
            // flow code with nfcVerify or faceVerify depending on NFC mode.
            if (response.reason.startsWith("Z51")) {
                if (ToygerConfig.getInstance().isNFCMode()) {
                    flowCode = "nfcVerify";
                } else {
                    flowCode = "faceVerify";
                }
            }
            if (ToygerConfig.getInstance().isNFCMode()) {
                params.add("nfcReadCount");
                params.add(ToygerConfig.getInstance().getNfcReadCount());
            }
            // The multifactor fields are reported only when a wish config exists, and each one
            // only when it is non-empty.
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                String multifactorCurrent = ToygerConfig.getInstance().getMultifactorCurrent();
                if (!TextUtils.isEmpty(multifactorCurrent)) {
                    params.add("multifactorCurrent");
                    params.add(multifactorCurrent);
                }
                String multifactorTotal = ToygerConfig.getInstance().getMultifactorTotal();
                if (!TextUtils.isEmpty(multifactorTotal)) {
                    params.add("multifactorTotal");
                    params.add(multifactorTotal);
                }
            }

            if (!TextUtils.isEmpty(flowCode)) {
                params.add("flowCode");
                params.add(flowCode);
            }
            String liveType = ToygerConfig.getInstance().getLiveType();
            if (!TextUtils.isEmpty(liveType)) {
                params.add("liveType");
                params.add(liveType);
            }
            // The finalResult event is recorded before the caller's callback runs, so the log
            // holds the result even if that callback throws.
            RecordService.getInstance().recordEvent(2, "finalResult", params.toArray(new String[params.size()]));
            zimCallback.response(response);
        }
        // Cleanup runs for every code, with or without a callback. It releases the task, logs,
        // security state, extensions, ToygerConfig, language map, thread control and resources, so
        // the next verify must rebuild all of them.
        VerifyTask.release();
        RecordService.getInstance().zimEnd();
        SgomInfoManager.release();
        DTFacadeFaceExt.release();
        zimCallback = null;
        ToygerConfig.getInstance().release();
        MultiLangUtils.resetLanMap();
        ThreadControl.verifyEnd();
        ResourceUtil.release();
        // Z1045 also closes the verify activity, which the other codes leave to the activity
        // itself.
        if ("Z1045".equals(code)) {
            ZimActivityLifeCircle.getInstance().finishActivity();
        }
    }

    /*
     * 释放资源
     */
    public void release() {
    }


}
