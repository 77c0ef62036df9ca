/*
 * Runs one verification on the verify thread. start marks the task as current and queues it. run
 * uploads each pending file, sends zimValidate, waits on a latch for the answer, and reports
 * through IVerifyResultCallBack only if the task is still current. The static sCurrent, guarded by
 * the class lock, lets release or a newer start silence an older task. The proxy callbacks write
 * result and uploadFailed, and run reads them after the loop and the wait.
 */
package com.veldavan.face.request;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.IDTNetWokProxy;
import com.veldavan.face.network.model.ZimValidateRes;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 认证任务: 在流程线程上传本次的文件 (zimFileUpload), 再调用 zimValidate, 最多等待 verify 超时时间.
 * 结果码: Z5120 通过, 其他子码为 "VerifyError|子码", 出错时为错误码, 超时为 Z1012.
 * release 之后任务不再回调.
 */
public class VerifyTask implements Runnable {

    /**
     * At most one task is current. A second start replaces the first, which then finishes its
     * network calls but returns without a callback.
     */
    private static VerifyTask sCurrent;

    private final String zimId;
    private final String metaInfo;
    private final IVerifyResultCallBack callBack;

    public VerifyTask(String zimId, String metaInfo, IVerifyResultCallBack callBack) {
        this.zimId = zimId;
        this.metaInfo = metaInfo;
        this.callBack = callBack;
    }

    public void start() {
        synchronized (VerifyTask.class) {
            sCurrent = this;
        }
        ThreadControl.runOnVerifyThread(this);
    }

    public static synchronized void release() {
        sCurrent = null;
    }

    @Override
    public void run() {
        ToygerConfig config = ToygerConfig.getInstance();
        IDTNetWokProxy proxy = config.getNetworkProxy();
        // This is an array so that the anonymous callback can set it. It is read right after the
        // loop, so it counts only upload errors reported by that point.
        final boolean[] uploadFailed = {false};
        String data = null;
        // Uploads are started one after another and not awaited; only the error callback matters
        // here.
        for (FileUploadManager.FileItem item : FileUploadManager.getInstance().getUploadItems()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ossConfig", config.getAliyunOssConfig());
            params.put("fileName", item.fileName);
            params.put("fileContent", item.fileContent);
            params.put("type", "image/jpeg");
            proxy.zimFileUpload(params, new APICallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                }

                @Override
                public void onError(String errorCode, String msg, String rpcId) {
                    uploadFailed[0] = true;
                    RecordService.getInstance().recordEvent(4, "zimFileUploadFail", "errMsg", msg);
                }
            });
            // data becomes the name of the index-0 item. If several items have index 0 the last
            // one wins, and with none it stays null.
            if (item.fileIdx == 0) {
                data = item.fileName;
            }
        }

        ValidateParams validateParams = new ValidateParams();
        validateParams.zimId = zimId;
        validateParams.data = data;
        validateParams.metaInfo = metaInfo;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("validateParams", validateParams);
        // 上传失败时图片随 zimValidate 以 base64 提交
        params.put("ossErrorRetry", uploadFailed[0]);
        // These defaults are the timeout result: if neither callback runs before the wait ends,
        // the task reports Z1012.
        final String[] result = {"Z1012", "verify timeout"};
        final CountDownLatch latch = new CountDownLatch(1);
        proxy.zimValidate(params, new APICallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> res) {
                // The sub-code comes from the JSON string in res "data". For example, RetCodeSub
                // "Z5120" gives ("Z5120","Z5120"), while "ABC" gives ("VerifyError|ABC","ABC").
                String subCode = MiscUtil.json2Object((String) res.get("data"), ZimValidateRes.ResultObject.class).RetCodeSub;
                result[0] = "Z5120".equals(subCode) ? subCode : "VerifyError|" + subCode;
                result[1] = subCode;
                latch.countDown();
            }

            @Override
            public void onError(String errorCode, String msg, String rpcId) {
                result[0] = errorCode;
                result[1] = msg;
                latch.countDown();
            }
        });
        try {
            // The boolean return is ignored: a timeout and an answer are told apart only by
            // whether a callback has overwritten the defaults.
            latch.await(config.getTimeoutForVerify(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // 流程已结束
            return;
        }
        // The check and the clear happen under the class lock, so a task that was released or
        // replaced exits silently. Clearing also leaves a later release with nothing to undo.
        synchronized (VerifyTask.class) {
            if (sCurrent != this) {
                return;
            }
            sCurrent = null;
        }
        // The callback runs on the verify thread outside the lock, after sCurrent has already been
        // cleared.
        callBack.sendResAndExit(result[0], result[1]);
    }
}
