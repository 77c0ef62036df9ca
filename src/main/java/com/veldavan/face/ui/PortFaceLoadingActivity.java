/*
 * Drives one face verification: onCreate registers the screen and calls zimInit under a timeout, a
 * successful init stores the control config and opens the camera, and the photo is queued for
 * upload and checked by VerifyTask. Every outcome, whether timeout, init error, cancelled camera
 * or VerifyTask's code, reaches finishWithCode on the main thread, which passes only the first on
 * and closes the screen.
 */
package com.veldavan.face.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.facadeverify.R;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.model.ZimInitRes;
import com.veldavan.face.network.upload.FileUploadManager;
import com.veldavan.face.request.VerifyTask;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证 loading 页: zimInit (最多等待 init 超时时间) -> 宿主相机拍一张照片 -> VerifyTask 上传并校验 ->
 * 结果码交给 ToygerConfig 的结果回调, 然后关闭页面. 其余三个 loading 页只在 manifest 中不同.
 */
public class PortFaceLoadingActivity extends Activity {

    private static final int REQUEST_CODE_CAMERA = 1;

    /**
     * Bound to the main looper, so every posted runnable, including the timeout, runs on the UI
     * thread and finished needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finishWithCode call; later results, such as an init reply arriving after
     * the timeout, are then ignored.
     */
    private boolean finished = false;
    private String metaInfo;

    private final Runnable initTimeout = new Runnable() {
        @Override
        public void run() {
            finishWithCode("Z1012", "zimInit timeout");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToygerConfig.getInstance().setLoadingStartTime(System.currentTimeMillis());
        // Registers this screen as the live verify screen; onDestroy removes it again.
        ZimActivityLifeCircle.getInstance().onCreate(this);
        setContentView(R.layout.dtf_activity_face_loading);
        findViewById(R.id.dtf_loading_progress).setVisibility(UICustomParams.APPLY_WAVE_LOADING ? View.VISIBLE : View.GONE);
        metaInfo = getIntent().getStringExtra("toyger_meta_info");

        ToygerConfig config = ToygerConfig.getInstance();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("zimId", config.getZimId());
        params.put("metaInfo", metaInfo);
        params.put("deviceToken", config.getApdidDeviceToken());
        // Armed before zimInit starts; the configured value is in seconds, so 10 becomes 10000 ms.
        handler.postDelayed(initTimeout, config.getTimeoutForInit() * 1000L);
        config.getNetworkProxy().zimInit(params, new APICallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> result) {
                // The network reply may come on another thread, so the result is handed to the
                // main looper before any state is touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInitSuccess((String) result.get("data"));
                    }
                });
            }

            @Override
            public void onError(String errorCode, String msg, String rpcId) {
                postFinish(errorCode, msg);
            }
        });
    }

    private void onInitSuccess(String data) {
        if (finished) {
            return;
        }
        // Cancelled before the camera opens, so time spent taking the photo never triggers the
        // init timeout.
        handler.removeCallbacks(initTimeout);
        ToygerConfig.getInstance().setAndroidClientProtocol(MiscUtil.json2Object(data, ZimInitRes.ResultObject.class).ControlConfig);
        // 相机由宿主设备提供
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output URI the capture intent returns a small Bitmap in the "data" extra; a
        // cancel, a missing intent or a missing bitmap all end the flow.
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (photo == null) {
            // 用户取消拍照
            finishWithCode("Z1008", "camera cancelled");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        OSSConfig ossConfig = ToygerConfig.getInstance().getAliyunOssConfig();
        // With a prefix of "p/" the photo is queued as "p/face.jpeg".
        FileUploadManager.getInstance().addUploadItem(0, ossConfig.FileNamePrefix + "face.jpeg", out.toByteArray());
        // VerifyTask reports through its own callback, possibly off the main thread, so the code
        // is routed through postFinish.
        new VerifyTask(ToygerConfig.getInstance().getZimId(), metaInfo, new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String code, String msg) {
                postFinish(code, msg);
            }
        }).start();
    }

    private void postFinish(final String code, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishWithCode(code, msg);
            }
        });
    }

    private void finishWithCode(String code, String msg) {
        // isFinishing also covers a screen closed from outside, such as by
        // ZimActivityLifeCircle.finishActivity, so no result is sent for it.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        handler.removeCallbacks(initTimeout);
        IVerifyResultCallBack callBack = ToygerConfig.getInstance().getResultCallBack();
        if (callBack != null) {
            callBack.sendResAndExit(code, msg);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the timeout and any result still queued, so nothing runs against a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
        ZimActivityLifeCircle.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
