/*
 * Stand-in for the verification service's client library. It POSTs each request, form-encoded and
 * signed with HMAC-SHA1 over the sorted parameters (key appSecret + "&"), to http://HOST/ on a
 * background thread, and answers the callback with the body of a 2xx answer or with the error.
 * Not the real client library; the host is whatever the caller sets.
 */
package com.alipay.face.network;

import android.util.Base64;

import com.veldavan.face.network.model.NetworkEnv;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import facadeverify.a;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PopNetHelper {
    public static String HOST;
    public static String appKey;
    public static String appSecret;

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A normal certify id is exactly 32 letters and digits; any other id (with a prefix, dashes or
     * another length) is served by the Security actions.
     */
    public static boolean isNormalCertifyId(String certifyId) {
        return certifyId != null && certifyId.matches("[0-9A-Za-z]{32}");
    }

    public static void sendAsynRequest(NetworkEnv env, final String action, String version,
                                       HashMap<String, Object> params, Object extra, final a callback) {
        final String host = HOST;
        final String key = appKey == null ? "" : appKey;
        final String secret = appSecret == null ? "" : appSecret;
        final TreeMap<String, String> fields = new TreeMap<String, String>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                fields.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        fields.put("Action", action);
        fields.put("Version", version);
        fields.put("AccessKeyId", key);
        fields.put("Format", "JSON");
        fields.put("Timestamp", format.format(new Date()));
        fields.put("SignatureMethod", "HMAC-SHA1");
        fields.put("SignatureVersion", "1.0");
        fields.put("SignatureNonce", UUID.randomUUID().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String text;
                try {
                    FormBody.Builder body = new FormBody.Builder();
                    StringBuilder canonical = new StringBuilder();
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        body.add(entry.getKey(), entry.getValue());
                        canonical.append(canonical.length() == 0 ? "" : "&")
                                .append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                    }
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                    byte[] sign = mac.doFinal(("POST&%2F&" + encode(canonical.toString())).getBytes(StandardCharsets.UTF_8));
                    body.add("Signature", Base64.encodeToString(sign, Base64.NO_WRAP));
                    Request request = new Request.Builder().url("http://" + host + "/").post(body.build()).build();
                    try (Response response = CLIENT.newCall(request).execute()) {
                        text = response.body() == null ? "" : response.body().string();
                        code = response.isSuccessful() ? 0 : response.code();
                    }
                } catch (Exception e) {
                    text = String.valueOf(e);
                }
                // 回调放在 try 之外, 回调里的异常不会再变成一次 onError
                if (code == 0) {
                    callback.onSuccess(0, text, null, action);
                } else {
                    callback.onError(code, text, null, action);
                }
            }
        }).start();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
