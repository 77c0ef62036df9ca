/*
 * Stand-in for the device-security SDK. It holds the reporter and context it is given, derives the
 * device token from the device itself (a SHA-256 digest of ANDROID_ID and the package name), and
 * keeps the info maps it is handed under their opaque int keys. Not the real security SDK.
 */
package com.alipay.zoloz.toyger;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SgomInfoManager {

    public interface IReport {
        void onReport(String apiName, String key, Throwable e, String... param);

        void onException(Throwable e);
    }

    private static final String VERSION = "1.0.0-stub";

    private static Context sContext;
    private static IReport sReport;
    // 按 key 保存的信息
    private static final Map<Integer, Map<String, String>> sInfo = new HashMap<Integer, Map<String, String>>();

    public static synchronized void setContext(Context context, IReport report) {
        sContext = context;
        sReport = report;
    }

    /**
     * @return the version of this stand-in
     */
    public static String initEnv() {
        return VERSION;
    }

    /**
     * A device token computed from the device: ANDROID_ID and the package name, digested.
     * Answers "" without a context.
     */
    public static synchronized String getTokenResult(Context context) {
        if (context == null) {
            context = sContext;
        }
        if (context == null) {
            return "";
        }
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return digest(androidId + "|" + context.getPackageName());
        } catch (Throwable t) {
            if (sReport != null) {
                sReport.onReport("getTokenResult", null, t);
            }
            return "";
        }
    }

    public static String getDeepSecVersion() {
        return VERSION;
    }

    public static String getSecChannel() {
        return "local";
    }

    /**
     * Stores the info under its key (a null map keeps what the key holds) and answers a digest
     * of the key with all that it holds.
     */
    public static synchronized String updateSgomInfo(int key, Map<String, String> info) {
        Map<String, String> held = sInfo.get(key);
        if (held == null) {
            held = new HashMap<String, String>();
            sInfo.put(key, held);
        }
        if (info != null) {
            held.putAll(info);
        }
        return digest(key + "|" + held);
    }

    public static synchronized void release() {
        sInfo.clear();
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            if (sReport != null) {
                sReport.onException(e);
            }
            return "";
        }
    }
}
