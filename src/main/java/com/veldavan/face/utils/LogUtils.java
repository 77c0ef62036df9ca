/*
 * Decides whether debug logging is on and appends lines to per-zimId files under the app's files
 * directory.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.veldavan.face.ToygerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 调试日志: 只有可调试的宿主 App 才保存请求与应答
 */
public class LogUtils {

    public static boolean needLog() {
        Context context = ToygerConfig.getInstance().getContext();
        // True only with a context whose app is built debuggable.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 追加到 files/dtf_debug/{zimId}.log
     */
    public static void save(String zimId, String tag, String content) throws IOException {
        // Uses the context without a null check, so ToygerConfig must already hold one.
        File dir = new File(ToygerConfig.getInstance().getContext().getFilesDir(), "dtf_debug");
        appendLine(new File(dir, zimId + ".log"), tag + ": " + content);
    }

    public static void appendLine(File file, String line) throws IOException {
        // Creates the directory if missing; the stream opens in append mode, so each call adds one
        // UTF-8 line ending in a newline.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
