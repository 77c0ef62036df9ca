/*
 * Turns the SDK's network proxy calls into asynchronous signed requests. Each public method reads
 * loosely typed entries from a params map, builds a request map of named fields, copies the host
 * and app credentials from the held NetworkEnv into PopNetHelper's static fields, picks an action
 * name and sends the request. Responses arrive in onSuccess or onError handlers, which parse the
 * JSON into a result model, record events, store sub codes through ToygerConfig and report to the
 * caller's APICallback or ZimValidateCallback. A top-level Code of 2003 is handled apart from
 * ordinary invalid responses. initNetwork should run first, so requests use the intended
 * NetworkEnv rather than the default one.
 */
package com.veldavan.face.network;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.face.network.PopNetHelper;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.OssDomain;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.network.model.ZimInitRes;
import com.veldavan.face.network.model.ZimOcrIdentifyRes;
import com.veldavan.face.network.model.ZimValidateRes;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.security.SecurityExt;
import com.veldavan.face.utils.LogUtils;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.OKHttpUpload;
import com.veldavan.face.utils.OSSUpload;
import com.veldavan.face.utils.OSSUploadUtils;

import facadeverify.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础设施类，对底层网络接口进行封装，对业务侧的提供相应的功能接口
 */
public class NetworkPresenter implements IDTNetWokProxy {
    // 网络参数
    private NetworkEnv networkEnv = new NetworkEnv();

    /**
     * networkEnv starts as a default NetworkEnv, so the request methods have an object to read
     * even when initNetwork was never called or found no usable entry.
     */
    public NetworkPresenter() {
    }

    /**
     * 网络参数初始化
     *
     * @param context 上下文
     * @param params  网络环境配置信息
     */
    @Override
    public void initNetwork(Context context, Map<String, Object> params) {
        // A null map, a missing networkEnv key or a value of another type leaves the current
        // NetworkEnv unchanged; a later call with a valid value replaces it.
        if (params != null) {
            Object object = params.get("networkEnv");
            if (object != null && object instanceof NetworkEnv) {
                networkEnv = (NetworkEnv) object;
            }
        }
    }

    /**
     * 上传短信验证码
     *
     * @param params   认证必要参数
     * @param callback 回调
     */
    @Override
    public boolean requestSMSVerifyCode(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // No request is made: params is never read, the callback is told of success with a null
        // result at once, and true is returned.
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }

    /**
     * 认证短信验证码
     *
     * @param params   认证必要参数
     * @param callback 回调
     */
    @Override
    public boolean checkSMSCode(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // Behaves exactly like requestSMSVerifyCode, with an immediate null success and no use of
        // params.
        if (callback != null) {
            callback.onSuccess(null);
        }
        return true;
    }

    /**
     * 活体数据上传OSS
     *
     * @param params   认证必要参数
     * @param callback 回调
     */
    @Override
    public boolean zimFileUpload(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // An ossConfig entry is required; without it, or with a value that is not an OSSConfig,
        // the callback gets onError with the message NULL and false is returned.
        if (params != null && params.containsKey("ossConfig")) {
            Object object = params.get("ossConfig");
            if (!(object instanceof OSSConfig)) {
                if (callback != null) {
                    callback.onError(null, "NULL", null);
                }
                return false;
            }
            OSSUploadUtils.OssInteralCB ret = null;
            OSSConfig ossConfig = (OSSConfig) object;

            // These entries are cast without checks, so a value of another type throws
            // ClassCastException here, while a missing entry just becomes null.
            String fileName = (String) params.get("fileName");
            byte[] fileContents = (byte[]) params.get("fileContent");
            String type = (String) params.get("type");
            // backupOssIpAddress ends up holding whichever address the domain mode selects: the
            // main IP for MAIN_IP, the backup IP for BACKUP_IP, and an empty string for any other
            // mode, which is passed on unchanged.
            String backupOssIpAddress = "";
            if (ossConfig.ossDomain == OssDomain.MAIN_IP) {
                backupOssIpAddress = ossConfig.ossIpAddress;
                // An IP mode with no address fails early with a mode-specific message and false,
                // before any upload starts.
                if (TextUtils.isEmpty(backupOssIpAddress)) {
                    if (callback != null) {
                        callback.onError(null, "ossIpAddressIsNull", null);
                    }
                    return false;
                }
            } else if (ossConfig.ossDomain == OssDomain.BACKUP_IP) {
                backupOssIpAddress = ossConfig.backupOssIpAddress;
                if (TextUtils.isEmpty(backupOssIpAddress)) {
                    if (callback != null) {
                        callback.onError(null, "backupOssIpAddressIsNull", null);
                    }
                    return false;
                }
            }

            // File names containing chameleon go through OSSUpload, which is not given the IP
            // address; every other name, including a null one, goes through OKHttpUpload with the
            // selected address.
            if (fileName != null && fileName.contains("chameleon")) {
                ret = OSSUpload.ossUploadFile(
                        ossConfig.OssEndPoint,
                        ossConfig.AccessKeyId,
                        ossConfig.AccessKeySecret,
                        ossConfig.SecurityToken,
                        ossConfig.BucketName,
                        fileName,
                        type,
                        fileContents
                );
            } else {
                ret = OKHttpUpload.ossUploadFile(
                        ossConfig.OssEndPoint,
                        ossConfig.AccessKeyId,
                        ossConfig.AccessKeySecret,
                        ossConfig.SecurityToken,
                        ossConfig.BucketName,
                        fileName,
                        backupOssIpAddress,
                        type,
                        fileContents
                );
            }

            // The upload result is used right after the call returns, so the callback runs before
            // this method returns; a null result is reported with the message OSS upload failed.
            if (callback != null) {
                if (ret != null && ret.success) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(null, ret != null ? ret.errMsg : "OSS upload failed", null);
                }
            }
            // true only means an upload was attempted; whether it succeeded is known only from the
            // callback.
            return true;
        } else {
            if (callback != null) {
                callback.onError(null, "NULL", null);
            }
            return false;
        }
    }

    /**
     * Takes validateParams and zimValidateCallback from the map and passes them to zimNfcValidate.
     * Any Throwable, such as a cast failure or a null validateParams reaching zimNfcValidate, is
     * swallowed. Every path returns false, so the outcome is known only through
     * zimValidateCallback.
     */
    @Override
    public boolean zimNfcVerify(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        try {
            if (params == null) {
                return false;
            }
            ValidateParams validateParams = (ValidateParams) params.get("validateParams");
            ZimValidateCallback zimValidateCallback = (ZimValidateCallback) params.get("zimValidateCallback");
            zimNfcValidate(validateParams, zimValidateCallback);
        } catch (Throwable throwable) {
        }
        return false;
    }

    /**
     * Sends the NFC verification request. validateParams must not be null, because getZimId is
     * called before any guard. The response is mapped onto the three ZimValidateCallback outcomes,
     * and every path also writes FaceDataFrameInfo.info_cache and calls
     * SgomInfoManager.updateSgomInfo.
     */
    public void zimNfcValidate(final ValidateParams validateParams,
                               final ZimValidateCallback zimValidateCallback) {
        final HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("CertifyId", validateParams.getZimId());
        try {
            // getData should be a JSON object string, and only its zimData field is sent as
            // CertifyData. If parsing fails or yields something other than an object, the
            // exception is ignored and CertifyData is left out of the request.
            JSONObject data = (JSONObject) JSONObject.parse(validateParams.getData());
            requestMap.put("CertifyData", data.getString("zimData"));
        } catch (Exception e) {
        }

        JSONObject extInfo = new JSONObject();
        if (!TextUtils.isEmpty(validateParams.getMetaInfo())) {
            String metaInfo = validateParams.getMetaInfo();
            // The value returned by SgomInfoManager.updateSgomInfo is inserted into metaInfo under
            // zconfigId; it is fetched only when metaInfo is non-empty.
            String sign = SgomInfoManager.updateSgomInfo(-1910231429, null);
            try {
                // If metaInfo is not a JSON object, the exception is swallowed and the original
                // string is sent unchanged.
                JSONObject jsonObject = JSON.parseObject(metaInfo);
                jsonObject.put("zconfigId", sign);
                metaInfo = jsonObject.toJSONString();
            } catch (Exception e) {
            }
            extInfo.put("metaInfo", metaInfo);
        }
        // ExtInfo is always sent, as an empty JSON object when metaInfo was empty.
        requestMap.put("ExtInfo", extInfo.toJSONString());


        // PopNetHelper keeps the host, app key and secret in static fields shared by every caller,
        // so each request method rewrites them from networkEnv right before sending.
        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        final String action;
        // Certify ids that PopNetHelper accepts as normal use the plain action. Any other id uses
        // the Security variant and also adds an AppVersion field, which the plain action never
        // sends.
        if (PopNetHelper.isNormalCertifyId(validateParams.getZimId())) {
            action = "VerifyDevice";
        } else {
            action = "VerifyDeviceSecurity";
            requestMap.put("AppVersion", "2021-07-01");
        }
        // The start time is taken before the asynchronous send, so verifyCost in onSuccess covers
        // the whole round trip.
        final long verifyDeviceStartTime = System.currentTimeMillis();
        try {
            // Request logging is best effort: any Throwable from needLog or save is discarded, so
            // logging cannot stop the request from being sent.
            if (LogUtils.needLog()) {
                LogUtils.save(validateParams.getZimId(), action, requestMap.toString());
            }
        } catch (Throwable ignored) {
        }

        PopNetHelper.sendAsynRequest(networkEnv, action, "2019-03-07", requestMap, null, new a() {
            @Override
            public void onSuccess(int operationType, String response, Object object, String nodeName) {
                // json2Object may yield null for a body it cannot parse; the branches below test
                // for null before reading any field.
                ZimValidateRes zimValidateRes = MiscUtil.json2Object(response, ZimValidateRes.class);

                long verifyCost = System.currentTimeMillis() - verifyDeviceStartTime;

                String log =
                        zimValidateRes != null ? zimValidateRes.toString() : "zimValidateRes is null";
                // The event is recorded as ResOK for any transport success, even when the body
                // reports a failure. The parsed object's toString is logged, not the raw response.
                RecordService.getInstance().recordEvent(2, "NfcVerifyDeviceResOK",
                        "status", "true",
                        "content", log,
                        "verifyCost", String.valueOf(verifyCost));
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(validateParams.getZimId(), action, log);
                    }
                } catch (Throwable throwable) {
                }
                // A top-level Code of 2003 is checked first and goes to onServerError with the raw
                // response; no code message is stored for it.
                if (zimValidateRes != null && "2003".equals(zimValidateRes.Code)) {
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onServerError("2003", response);
                    }

                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + "2003" + ".";
                    SgomInfoManager.updateSgomInfo(294245281, null);
                } else if (zimValidateRes != null && zimValidateRes.isValid() && "Z5120".equals(zimValidateRes.getRetCodeSub())) {

                    // Only a valid response whose sub code is Z5120 counts as success here. The
                    // sub code and message are stored in ToygerConfig before onSuccess is called.
                    ToygerConfig.getInstance().addCodeMessage(zimValidateRes.getRetCodeSub(), zimValidateRes.getRetMessageSub());
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onSuccess();
                    }
                    // info_cache becomes zimId.ProductRetCode.ValidationRetCode; for example, id
                    // abc with codes P and V gives abc.P.V.
                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + zimValidateRes.ResultObject.ProductRetCode + "." + zimValidateRes.ResultObject.ValidationRetCode;
                    SgomInfoManager.updateSgomInfo(294245281, null);
                } else {
                    // Every other response fails, including valid ones with a different sub code.
                    // A valid body supplies its own sub code and message, while an unparsable or
                    // invalid one falls back to Z1043 and NET_RESPONSE_INVALID.
                    String code = "Z1043";
                    String message = "NET_RESPONSE_INVALID";
                    if (zimValidateRes != null && zimValidateRes.isValid()) {
                        code = zimValidateRes.getRetCodeSub();
                        message = zimValidateRes.getRetMessageSub();
                    }
                    ToygerConfig.getInstance().addCodeMessage(code, message);
                    if (zimValidateCallback != null) {
                        zimValidateCallback.onValidateFail(code, message, response);
                    }
                    // The failure form leaves the third segment empty; for example, abc with Z1043
                    // gives abc.Z1043. followed by nothing.
                    FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + code + ".";
                    SgomInfoManager.updateSgomInfo(294245281, null);

                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {

                // Transport failures reach onError with operationType turned into a string as the
                // code, and info_cache records Z1012 as the result code.
                RecordService.getInstance().recordEvent(4, "NfcVerifyDeviceResError",
                        "status", "false",
                        "errMsg", errorNode);

                if (zimValidateCallback != null) {
                    zimValidateCallback.onError(operationType + "", errorNode);
                }
                FaceDataFrameInfo.info_cache = validateParams.getZimId() + "." + "Z1012" + ".";
                SgomInfoManager.updateSgomInfo(294245281, null);

            }
        });
    }

    /**
     * 活体初始化
     *
     * @param params   认证必要参数
     * @param callback 回调
     */
    @Override
    public boolean zimInit(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // Returns false only when params is null; every later path, including the one with no
        // NetworkEnv, returns true.
        if (params == null) {
            return false;
        }
        String zimId = (String) params.get("zimId");
        String metaInfo = (String) params.get("metaInfo");
        String token = (String) params.get("deviceToken");
        final HashMap<String, Object> requestMap = new HashMap<String, Object>();

        // With no NetworkEnv, the method returns true without sending anything or calling the
        // callback.
        if (networkEnv == null) {
            return true;
        }
        // DeviceToken is sent only when non-empty, while CertifyId and MetaInfo are put into the
        // map even when they are null.
        if (!TextUtils.isEmpty(token)) {
            requestMap.put("DeviceToken", token);
        }
        requestMap.put("CertifyId", zimId);
        requestMap.put("MetaInfo", metaInfo);
        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        final String action;
        if (PopNetHelper.isNormalCertifyId(zimId)) {
            action = "InitDevice";
        } else {
            action = "InitDeviceSecurity";
            requestMap.put("AppVersion", "2021-07-01");
        }

        final long initDeviceStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(zimId, action, requestMap.toString());
            }
        } catch (Throwable ignored) {
        }

        PopNetHelper.sendAsynRequest(networkEnv, action, "2019-03-07", requestMap, null, new a() {

            @Override
            public void onSuccess(int operationType, String response, Object object, String nodeName) {
                // SecurityExt.lp is called with LPS and the certify id on any transport success,
                // before the body is checked. zimValidate later calls it with LPE.
                SecurityExt.lp(SecurityExt.LPS, zimId);
                long initDeviceCost = System.currentTimeMillis() - initDeviceStartTime;

                RecordService.getInstance().recordEvent(2, "InitDeviceResOK",
                        "status", "success",
                        "initCost", String.valueOf(initDeviceCost));

                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(zimId, action, response);
                    }
                } catch (Throwable ignored) {
                }
                ZimInitRes zimInitRes = MiscUtil.json2Object(response, ZimInitRes.class);
                // A top-level 2003 goes to onError with code 2003, the raw response and the tag
                // SERVER, before validity is checked.
                if (zimInitRes != null && "2003".equals(zimInitRes.Code)) {
                    if (callback != null) {
                        callback.onError("2003", response, "SERVER");
                    }
                } else if (zimInitRes != null && zimInitRes.isValid()) {
                    // resultObject may be null at this point, so the code message is stored only
                    // when it exists.
                    if (zimInitRes.resultObject != null) {
                        ToygerConfig.getInstance().addCodeMessage(zimInitRes.resultObject.RetCodeSub, zimInitRes.resultObject.RetMessageSub);
                    }
                    // The OSS config is built and stored in ToygerConfig only when a callback is
                    // present, so a null callback also skips setAliyunOssConfig.
                    if (callback != null) {
                        OSSConfig ossConfig = new OSSConfig();
                        ossConfig.AccessKeyId = zimInitRes.getAccessKeyId();
                        ossConfig.AccessKeySecret = zimInitRes.getAccessKeySecret();
                        ossConfig.SecurityToken = zimInitRes.getSecurityToken();
                        // An empty bucket name is replaced by the literal emptyBucketName, so the
                        // config built here never carries an empty BucketName.
                        if (TextUtils.isEmpty(zimInitRes.getBucketName())) {
                            ossConfig.BucketName = "emptyBucketName";
                        } else {
                            ossConfig.BucketName = zimInitRes.getBucketName();
                        }
                        ossConfig.FileNamePrefix = zimInitRes.getFileName();
                        ossConfig.OssEndPoint = zimInitRes.getOssEndPoint();
                        // Configs built from an init response always have useOSSAsPossible set to
                        // true.
                        ossConfig.useOSSAsPossible = true;
                        ossConfig.backupOssEndPoint = zimInitRes.getBackupOssEndPoint();
                        ossConfig.backupBucketName = zimInitRes.getBackupBucketName();
                        ossConfig.ossIpAddress = zimInitRes.getIpAddress();
                        ossConfig.backupOssIpAddress = zimInitRes.getBackupOssIpAddress();
                        ToygerConfig.getInstance().setAliyunOssConfig(ossConfig);

                        // The wish config is parsed from the wish content and the control config;
                        // when parsing yields null, wishControlBiz stays null.
                        WishConfig wishConfig = WishConfig.parse(zimInitRes.getWishContent(), zimInitRes.getControlConfig());
                        zimInitRes.resultObject.wishControlBiz = wishConfig == null ? null : JSONObject.toJSONString(wishConfig);
                        // The OSS and wish configs are attached to resultObject as JSON strings,
                        // and the whole resultObject is serialized under data, so the caller
                        // receives a single JSON string rather than typed objects.
                        zimInitRes.resultObject.ossConfigBiz = JSONObject.toJSONString(ossConfig);
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("data", JSONObject.toJSONString(zimInitRes.resultObject));
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        // Any body other than 2003 that fails isValid, including an unparsable
                        // one, is reported as Z1043 with the raw response.
                        callback.onError("Z1043", response, null);
                    }
                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {
                // Transport errors become Z1012 with the error text, whereas zimValidate passes
                // the operation type as the code.
                RecordService.getInstance().recordEvent(4, "InitDeviceResFail",
                        "status", "error",
                        "errMsg", errorNode);
                if (callback != null) {
                    callback.onError("Z1012", errorNode, null);
                }
            }
        });
        return true;
    }

    /**
     * 活体认证
     *
     * @param params   认证必要参数
     * @param callback 回调
     */
    @Override
    public boolean zimValidate(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // Returns false only for a null params. validateParams must be present, because it is
        // dereferenced without a check.
        if (params == null) {
            return false;
        }
        // zimInit calls lp with LPS on success; here lp is called with LPE, followed by lx, before
        // the request is built.
        SecurityExt.lp(SecurityExt.LPE, null);
        SecurityExt.lx();
        final ValidateParams validateParams = (ValidateParams) params.get("validateParams");
        // ossErrorRetry is optional, and null is treated as false.
        Boolean ossErrorRetry = (Boolean) params.get("ossErrorRetry");
        final HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("CertifyId", validateParams.getZimId());
        requestMap.put("CertifyData", validateParams.getData());

        JSONObject extInfo = new JSONObject();
        // The confirmed OCR name and number are sent only when OCR info exists.
        if (validateParams.getOcrInfo() != null) {
            extInfo.put("confirmCertName", validateParams.getOcrInfo().name);
            extInfo.put("confirmCertNo", validateParams.getOcrInfo().num);
        }
        // The video MD5 is sent only together with a non-empty video file name.
        if (!TextUtils.isEmpty(validateParams.getOssVerifyVideo())) {
            extInfo.put("videoFileName", validateParams.getOssVerifyVideo());
            extInfo.put("videoFileMd5", validateParams.getOssVerifyVideoMd5());
        }
        extInfo.put("finalBucket", ToygerConfig.getInstance().getFinalBucket());
        String metaInfo = validateParams.getMetaInfo();
        if (!TextUtils.isEmpty(metaInfo)) {
            extInfo.put("metaInfo", metaInfo);
        }
        AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        // When the navigation config asks for the rare-character UI, the stored rare name and id
        // number are sent and then reset to empty strings, so each stored pair goes out with one
        // validate call only.
        if (androidClientConfig != null && androidClientConfig.getNavi() != null
                && androidClientConfig.getNavi().isNeedRareCharUi()) {
            extInfo.put("cert_name", ToygerConfig.getInstance().getRareName());
            ToygerConfig.getInstance().setRareName("");
            extInfo.put("cert_no", ToygerConfig.getInstance().getRareIdNumber());
            ToygerConfig.getInstance().setRareIdNumber("");
        }
        // OSS 上传失败重试时，将图片以 base64 形式随请求一起提交
        if (ossErrorRetry != null && ossErrorRetry) {
            // Only jpeg items with fileIdx 0, 3 or 4 are included, keyed by file name with base64
            // content. For example, a.jpeg at index 0, b.jpeg at index 1 and c.png at index 3
            // yield only a.jpeg.
            JSONObject base64Info = new JSONObject();
            ArrayList<FileUploadManager.FileItem> uploadItems = FileUploadManager.getInstance().getUploadItems();
            if (uploadItems != null && !uploadItems.isEmpty()) {
                for (int i = 0; i < uploadItems.size(); i++) {
                    FileUploadManager.FileItem fileItem = uploadItems.get(i);
                    int fileIdx = fileItem.fileIdx;
                    if ((fileIdx == 0 || fileIdx == 3 || fileIdx == 4)
                            && fileItem.fileName != null && fileItem.fileName.endsWith(".jpeg")) {
                        base64Info.put(fileItem.fileName, MiscUtil.base64Encode(fileItem.fileContent));
                    }
                }
                // base64Info is added whenever the upload list is non-empty, even when no item
                // matched, in which case it is an empty JSON object.
                requestMap.put("base64Info", base64Info.toJSONString());
            }
        }
        requestMap.put("ExtInfo", extInfo.toJSONString());

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        final String action;
        if (PopNetHelper.isNormalCertifyId(validateParams.getZimId())) {
            action = "VerifyDevice";
        } else {
            action = "VerifyDeviceSecurity";
            requestMap.put("AppVersion", "2021-07-01");
        }
        final long verifyDeviceStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(validateParams.getZimId(), action, requestMap.toString());
            }
        } catch (Throwable ignored) {
        }

        PopNetHelper.sendAsynRequest(networkEnv, action, "2019-03-07", requestMap, null, new a() {
            @Override
            public void onSuccess(int operationType, String response, Object object, String nodeName) {
                long verifyCost = System.currentTimeMillis() - verifyDeviceStartTime;
                // Unlike the NFC path, the raw response is recorded, and any valid body counts as
                // success whatever its sub code.
                RecordService.getInstance().recordEvent(2, "VerifyDeviceResOK",
                        "status", "true",
                        "content", response,
                        "verifyCost", String.valueOf(verifyCost));
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(validateParams.getZimId(), action, response);
                    }
                } catch (Throwable ignored) {
                }
                ZimValidateRes zimValidateRes = MiscUtil.json2Object(response, ZimValidateRes.class);
                if (zimValidateRes != null && "2003".equals(zimValidateRes.Code)) {
                    if (callback != null) {
                        callback.onError("2003", response, "SERVER");
                    }
                } else if (zimValidateRes != null && zimValidateRes.isValid()) {
                    // The caller receives ResultObject serialized under data, and the sub code and
                    // message are stored in ToygerConfig whether or not a callback is present.
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("data", JSONObject.toJSONString(zimValidateRes.ResultObject));
                    ToygerConfig.getInstance().addCodeMessage(zimValidateRes.getRetCodeSub(), zimValidateRes.getRetMessageSub());
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        // Invalid or unparsable bodies report Z1043, with NET_RESPONSE_INVALID as
                        // the message and the raw response as the third argument.
                        callback.onError("Z1043", "NET_RESPONSE_INVALID", response);
                    }
                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {
                // No event is recorded for transport errors here; the operation type is passed on
                // as the code string.
                if (callback != null) {
                    callback.onError(String.valueOf(operationType), errorNode, null);
                }
            }
        });
        return true;
    }

    @Override
    public boolean zimOCRConfirm(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // Not supported: returns false and never calls the callback.
        return false;
    }

    @Override
    public boolean zimVerifyDegradeDevice(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // Sends the same fields as zimInit but always uses the VerifyDegradeDevice action, with no
        // Security variant. Unlike zimInit, it returns false when networkEnv is null.
        if (params == null) {
            return false;
        }
        String zimId = (String) params.get("zimId");
        String metaInfo = (String) params.get("metaInfo");
        String token = (String) params.get("deviceToken");
        final HashMap<String, Object> requestMap = new HashMap<String, Object>();

        if (networkEnv == null) {
            return false;
        }
        if (!TextUtils.isEmpty(token)) {
            requestMap.put("DeviceToken", token);
        }
        requestMap.put("CertifyId", zimId);
        requestMap.put("MetaInfo", metaInfo);
        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        final String action = "VerifyDegradeDevice";

        final long verifyDegradeStartTime = System.currentTimeMillis();
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(zimId, action, requestMap.toString());
            }
        } catch (Throwable ignored) {
        }
        PopNetHelper.sendAsynRequest(networkEnv, action, "2019-03-07", requestMap, null, new a() {

            @Override
            public void onSuccess(int operationType, String response, Object object, String nodeName) {
                long verifyDegradeCost = System.currentTimeMillis() - verifyDegradeStartTime;
                RecordService.getInstance().recordEvent(2, "VerifyDegradeDeviceResOK",
                        "status", "success",
                        "verifyDegradeCost", String.valueOf(verifyDegradeCost));
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(zimId, action, response);
                    }
                } catch (Throwable ignored) {
                }
                // The body is parsed as a validate result. The 2003, valid and invalid outcomes
                // are reported as in zimInit, but without the OSS and wish setup.
                ZimValidateRes zimValidateRes = MiscUtil.json2Object(response, ZimValidateRes.class);
                if (zimValidateRes != null && "2003".equals(zimValidateRes.Code)) {
                    if (callback != null) {
                        callback.onError("2003", response, "SERVER");
                    }
                } else if (zimValidateRes != null && zimValidateRes.isValid()) {
                    // The code message is stored only when ResultObject is present, so a valid
                    // body without one still reaches onSuccess.
                    if (zimValidateRes.ResultObject != null) {
                        ToygerConfig.getInstance().addCodeMessage(zimValidateRes.ResultObject.RetCodeSub, zimValidateRes.ResultObject.RetMessageSub);
                    }
                    if (callback != null) {
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("data", JSONObject.toJSONString(zimValidateRes.ResultObject));
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Z1043", response, null);
                    }
                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {
                RecordService.getInstance().recordEvent(4, "VerifyDegradeDeviceResFail",
                        "status", "error",
                        "errMsg", errorNode);
                if (callback != null) {
                    callback.onError("Z1012", errorNode, null);
                }
            }
        });

        return true;
    }

    @Override
    public boolean zimOCRIdentify(Map<String, Object> params, APICallback<Map<String, Object>> callback) {
        // zimId, ossFileName and isFront are read from the map; isFront is unboxed directly, so it
        // must be present.
        if (params == null) {
            return false;
        }
        final String zimId = (String) params.get("zimId");
        final String ossFileName = (String) params.get("ossFileName");
        Boolean isFront = (Boolean) params.get("isFront");
        String bitmap64 = (String) params.get("ocrBitmap64");

        final HashMap<String, Object> requestMap = new HashMap<String, Object>();
        // When the image is supplied inline, it is sent in base64Info keyed by the OSS file name,
        // alongside FileName.
        if (bitmap64 != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ossFileName, bitmap64);
            requestMap.put("base64Info", jsonObject.toJSONString());
        }
        // This AppVersion is overwritten for ids that take the Security action.
        requestMap.put("AppVersion", "2020-02-07");
        requestMap.put("CertifyId", zimId);
        requestMap.put("FileName", ossFileName);
        // isFront true selects the face side of the card, and false selects the emblem side.
        if (isFront) {
            requestMap.put("Side", "OCR_ID_FACE");
        } else {
            requestMap.put("Side", "OCR_ID_NATIONAL_EMBLEM");
        }

        // data should hold a JSON object string. Its externParam, when non-empty, is forwarded
        // unchanged as ExtInfo; a missing or empty data sends no ExtInfo.
        String ocrData = "";
        if (params.get("data") != null) {
            ocrData = String.valueOf(params.get("data"));
        }
        JSONObject jsonObj = (JSONObject) JSONObject.parse(ocrData);
        String externParam = jsonObj == null ? null : jsonObj.getString("externParam");
        if (!TextUtils.isEmpty(externParam)) {
            requestMap.put("ExtInfo", externParam);
        }

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        final String action;
        if (PopNetHelper.isNormalCertifyId(zimId)) {
            action = "OcrDevice";
        } else {
            action = "OcrDeviceSecurity";
            requestMap.put("AppVersion", "2021-07-01");
        }
        try {
            if (LogUtils.needLog()) {
                LogUtils.save(zimId, action, requestMap.toString());
            }
        } catch (Throwable ignored) {
        }
        PopNetHelper.sendAsynRequest(networkEnv, action, "2019-03-07", requestMap, null, new a() {
            @Override
            public void onSuccess(int operationType, String response, Object object, String nodeName) {
                try {
                    if (LogUtils.needLog()) {
                        LogUtils.save(zimId, action, response);
                    }
                } catch (Throwable ignored) {
                }
                ZimOcrIdentifyRes zimOcrIdentifyRes = MiscUtil.json2Object(response, ZimOcrIdentifyRes.class);
                // certName and certNo fill name and num when those are empty, so callers can read
                // name and num alone. This happens before any result code is checked.
                if (null != zimOcrIdentifyRes && null != zimOcrIdentifyRes.ResultObject
                        && null != zimOcrIdentifyRes.ResultObject.OcrInfo) {
                    OCRInfo ocrInfo = zimOcrIdentifyRes.ResultObject.OcrInfo;
                    if (TextUtils.isEmpty(ocrInfo.name) && ocrInfo.certName != null) {
                        ocrInfo.name = ocrInfo.certName;
                    }
                    if (TextUtils.isEmpty(ocrInfo.num) && ocrInfo.certNo != null) {
                        ocrInfo.num = ocrInfo.certNo;
                    }
                }
                // A 2003 Code is reported as a server error after the OCR fields have been filled
                // in.
                if (zimOcrIdentifyRes != null && "2003".equals(zimOcrIdentifyRes.Code)) {
                    if (callback != null) {
                        callback.onError("2003", response, "SERVER");
                    }
                } else {
                    // Unlike the other handlers, the code message is stored whenever ResultObject
                    // exists, even when the response is invalid.
                    if (zimOcrIdentifyRes != null && zimOcrIdentifyRes.ResultObject != null) {
                        ToygerConfig.getInstance().addCodeMessage(zimOcrIdentifyRes.ResultObject.RetCodeSub, zimOcrIdentifyRes.ResultObject.RetMessageSub);
                    }

                    if (callback != null) {
                        if (zimOcrIdentifyRes != null && zimOcrIdentifyRes.isValid()) {
                            Map<String, Object> result = new HashMap<>();
                            result.put("data", JSONObject.toJSONString(zimOcrIdentifyRes.ResultObject));
                            callback.onSuccess(result);
                        } else {
                            // Invalid bodies report Z1042 tagged SERVER, not the Z1043 used by the
                            // other requests.
                            callback.onError("Z1042", response, "SERVER");
                        }
                    }
                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {
                // Transport errors pass the operation type as the code string, and no event is
                // recorded.
                if (callback != null) {
                    callback.onError(String.valueOf(operationType), errorNode, null);
                }
            }
        });
        return true;
    }

    @Override
    public boolean zimUploadLog(Map<String, Object> bizParams, final APICallback<Map<String, Object>> zimUploadLogCallback) {
        // logs is taken from the map without checks, and the same map object is handed back to the
        // caller on success.
        if (bizParams == null) {
            return false;
        }
        List<String> logs = (List<String>) bizParams.get("logs");

        // 外部传入的日志保存到本地
        boolean needLog;
        // needLog is evaluated once, and any Throwable is treated as false.
        try {
            needLog = LogUtils.needLog();
        } catch (Throwable e) {
            needLog = false;
        }
        if (needLog) {
            try {
                for (String s : logs) {
                    // Each log line is saved under the current zimId, labelled with its sixteenth
                    // comma-separated field; a line with fields f0 to f15 is saved under f15. A
                    // line with fewer fields throws, which ends the loop, and the exception is
                    // recorded.
                    LogUtils.save(ToygerConfig.getInstance().getZimId(), s.split(",")[15], s);
                }
            } catch (Throwable e) {
                try {
                    RecordService.getInstance().recordException(e);
                } catch (Throwable ignored) {
                }
            }
        }

        // The logs list is serialized to JSON as UploadInfos, while BizType and AppVersion are
        // fixed values.
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("BizType", "ALIYUN_CLOUD_AUTH");
        requestMap.put("AppVersion", "2020-11-12");
        requestMap.put("UploadInfos", MiscUtil.object2Json(logs));

        PopNetHelper.HOST = networkEnv.safHost;
        PopNetHelper.appKey = networkEnv.appKey;
        PopNetHelper.appSecret = networkEnv.appSecret;
        // This request uses its own action and API version string. The response body is ignored:
        // any transport success reports the original params map.
        PopNetHelper.sendAsynRequest(networkEnv, "UploadDeviceInfos", "2020-11-12", requestMap, null, new a() {
            @Override
            public void onSuccess(int operationType, String resultString, Object object, String nodeName) {
                if (zimUploadLogCallback != null) {
                    zimUploadLogCallback.onSuccess(bizParams);
                }
            }

            @Override
            public void onError(int operationType, String errorNode, Object object, String nodeName) {
                if (zimUploadLogCallback != null) {
                    // Transport errors pass the operation type as the code string.
                    zimUploadLogCallback.onError(String.valueOf(operationType), errorNode, null);
                }
            }
        });

        // true means the request was dispatched; its outcome arrives only through the callback.
        return true;
    }
}
