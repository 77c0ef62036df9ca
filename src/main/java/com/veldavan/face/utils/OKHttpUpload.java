/*
 * Uploads one byte array to OSS with a single signed PUT and reports the outcome in an
 * OssInteralCB instead of throwing. The URL is the endPoint plus fileName; the date, content type,
 * optional token and bucket path are signed with HMAC-SHA1 under accessKeySecret, and the same
 * values are sent as headers so the signature matches.
 */
package com.veldavan.face.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用 OkHttp 把文件 PUT 到 OSS: 请求按 accessKeySecret 签名并带上 securityToken;
 * 给出 IP 时直连该 IP, Host 头仍为 endPoint 的域名
 */
public class OKHttpUpload {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OSSUploadUtils.OssInteralCB ossUploadFile(String endPoint, String accessKeyId, String accessKeySecret,
                                                           String securityToken, String bucketName, String fileName,
                                                           String ipAddress, String type, byte[] content) {
        OSSUploadUtils.OssInteralCB ret = new OSSUploadUtils.OssInteralCB();
        // Any failure, including a malformed endpoint, an unusable key or a network error, lands
        // in the catch and leaves success false; addPathSegments splits fileName on slashes, so
        // "dir/face.jpeg" adds two segments.
        try {
            // endPoint 不带协议时按 https 访问
            HttpUrl url = HttpUrl.get(endPoint.contains("://") ? endPoint : "https://" + endPoint)
                    .newBuilder().addPathSegments(fileName).build();
            Request.Builder builder = new Request.Builder();
            if (!TextUtils.isEmpty(ipAddress)) {
                // The Host header is taken from the endpoint before the URL's host is swapped for
                // the IP, so the server still sees the endpoint's name.
                builder.header("Host", url.host());
                url = url.newBuilder().host(ipAddress).build();
            }
            String contentType = TextUtils.isEmpty(type) ? "application/octet-stream" : type;
            // The date uses the HTTP format with English names in GMT; the same string goes into
            // the signature and the Date header.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            // Lines are verb, an empty Content-MD5, content type, date, the token header when
            // present, then the resource; for bucket "b" and file "f.jpeg" the resource is
            // "/b/f.jpeg".
            String stringToSign = "PUT\n\n" + contentType + "\n" + date + "\n"
                    + (TextUtils.isEmpty(securityToken) ? "" : "x-oss-security-token:" + securityToken + "\n")
                    + "/" + bucketName + "/" + fileName;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = MiscUtil.base64Encode(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            builder.url(url)
                    .put(RequestBody.create(MediaType.get(contentType), content))
                    .header("Date", date)
                    .header("Authorization", "OSS " + accessKeyId + ":" + signature);
            if (!TextUtils.isEmpty(securityToken)) {
                builder.header("x-oss-security-token", securityToken);
            }
            try (Response response = CLIENT.newCall(builder.build()).execute()) {
                ret.success = response.isSuccessful();
                if (!ret.success) {
                    // A failed response keeps its status and body text, for example "403 "
                    // followed by the server's error body.
                    ret.errMsg = response.code() + " " + (response.body() == null ? "" : response.body().string());
                }
            }
        } catch (Exception e) {
            ret.errMsg = String.valueOf(e);
        }
        return ret;
    }
}
