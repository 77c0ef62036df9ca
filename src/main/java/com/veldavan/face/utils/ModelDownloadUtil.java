/*
 * Finds and fetches model files. checkAndDownloadModelAsync fetches the face, quality and mouth
 * URL lists in that order on a new thread, saving each under a file named for its key and storing
 * that path in LocalPreferencesUtil; the chooseValid methods accept a downloaded file only if it
 * exists and is non-empty, and the hasAsset methods only test that the bundled asset opens.
 */
package com.veldavan.face.utils;

import android.content.Context;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 模型文件: 内置于 assets, 或下载到 files/dtf_model/ 并把路径记在本地存储中
 */
public class ModelDownloadUtil {

    private static final String FACE_MODEL_ASSET = "dtf_face_model.dat";
    private static final String MOUTH_MODEL_ASSET = "dtf_mouth_model.dat";

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 在后台线程依次下载三类模型; 全部保存后回调 onSuccess (模型目录),
     * 任一失败则回调 onError, 消息为失败的 URL 及原因
     */
    public static void checkAndDownloadModelAsync(final Context context, final List<String> faceUrlList,
                                                  final List<String> qualityUrlList, final List<String> mouthUrlList,
                                                  final boolean preload, final APICallback<String> callback) {
        // The application context keeps the thread from holding on to an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure = download(appContext, "faceModelURL", faceUrlList, preload);
                // A failure skips the remaining kinds, so a face failure means the quality and
                // mouth models are not fetched.
                if (failure == null) {
                    failure = download(appContext, "qualityModelURL", qualityUrlList, preload);
                }
                if (failure == null) {
                    failure = download(appContext, "mouthModelURL", mouthUrlList, preload);
                }
                // With no callback the files are still downloaded and recorded.
                if (callback == null) {
                    return;
                }
                if (failure == null) {
                    callback.onSuccess(modelDir(appContext).getAbsolutePath());
                } else {
                    callback.onError("MODEL_DOWNLOAD_FAIL", failure, null);
                }
            }
        }).start();
    }

    /**
     * @return null when every URL is saved, else the failing URL and its reason
     */
    private static String download(Context context, String key, List<String> urls, boolean preload) {
        // Every URL in the list writes this same file, for example files/dtf_model/faceModelURL,
        // so after a full pass it holds the last URL's body.
        File file = new File(modelDir(context), key);
        for (String url : urls) {
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status joins the catch below, so it is recorded and returned like
                    // a network error.
                    throw new Exception("HTTP " + response.code());
                }
                file.getParentFile().mkdirs();
                // The stream is not in append mode, so each download replaces the file's earlier
                // content.
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Saved per URL, so the stored path is updated even when a later URL of the list
                // fails.
                LocalPreferencesUtil.putString(key, file.getAbsolutePath());
                RecordService.getInstance().recordEvent(2, "modelDownload", "key", key, "url", url, "preload", String.valueOf(preload));
            } catch (Exception e) {
                RecordService.getInstance().recordEvent(4, "modelDownloadFail", "key", key, "url", url, "errMsg", String.valueOf(e));
                // Stops at the first failure; files and paths saved for earlier URLs stay.
                return url + ": " + e.getMessage();
            }
        }
        // An empty list also counts as success, without touching the file.
        return null;
    }

    public static boolean hasAssetFaceModel(Context context) {
        return hasAsset(context, FACE_MODEL_ASSET);
    }

    public static boolean hasAssetMouthModel(Context context) {
        return hasAsset(context, MOUTH_MODEL_ASSET);
    }

    public static File chooseValidFaceModel(Context context) {
        return validModel(context, "faceModelURL");
    }

    public static File chooseValidMouthModel(Context context) {
        return validModel(context, "mouthModelURL");
    }

    private static boolean hasAsset(Context context, String name) {
        // Opening the asset is the test; a null context or a missing asset throws and gives false.
        try (InputStream in = context.getAssets().open(name)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File validModel(Context context, String key) {
        if (context == null) {
            return null;
        }
        File file = new File(modelDir(context), key);
        // Only the downloaded file is checked, not the bundled asset; an empty or missing file
        // gives null.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private static File modelDir(Context context) {
        return new File(context.getFilesDir(), "dtf_model");
    }
}
