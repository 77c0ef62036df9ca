package com.veldavan.face.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.TestHost;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.OssDomain;
import com.veldavan.face.network.callback.ZimValidateCallback;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.network.model.ZimOcrIdentifyRes;
import com.veldavan.face.network.model.ZimValidateRes;
import com.veldavan.face.network.request.ValidateParams;
import com.veldavan.face.network.upload.FileUploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkPresenterTest {

    private static final String NORMAL_ID = "0123456789abcdef0123456789abcdef";

    private final MockWebServer server = new MockWebServer();
    private final NetworkPresenter presenter = new NetworkPresenter();
    private final BlockingQueue<List<Object>> answers = new LinkedBlockingQueue<>();

    /** Each answer is [onSuccess, result] or [errorCode, msg, rpcId]. */
    private final APICallback<Map<String, Object>> callback = new APICallback<Map<String, Object>>() {
        @Override
        public void onSuccess(Map<String, Object> result) {
            answers.add(Arrays.asList("onSuccess", result));
        }

        @Override
        public void onError(String errorCode, String msg, String rpcId) {
            answers.add(Arrays.asList(errorCode, msg, rpcId));
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        NetworkEnv env = new NetworkEnv();
        env.safHost = "127.0.0.1:" + server.getPort();
        env.appKey = "key";
        env.appSecret = "secret";
        presenter.initNetwork(null, params("networkEnv", env));
        ToygerConfig.getInstance().release();
        FileUploadManager.getInstance().release();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private List<Object> answer() throws InterruptedException {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    private Map<String, String> form() throws Exception {
        return TestHost.form(server.takeRequest(10, TimeUnit.SECONDS));
    }

    private void answerWith(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    @Test
    public void zimInitStoresTheOssConfigAndAnswersData() throws Exception {
        answerWith("{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5100\",\"RetMessageSub\":\"opened\","
                + "\"AccessKeyId\":\"id\",\"AccessKeySecret\":\"s\",\"SecurityToken\":\"t\",\"BucketName\":\"\","
                + "\"FileName\":\"p/\",\"OssEndPoint\":\"http://files\"}}");
        assertTrue(presenter.zimInit(params("zimId", NORMAL_ID, "metaInfo", "{}", "deviceToken", "tok"), callback));

        List<Object> answer = answer();
        assertEquals("onSuccess", answer.get(0));
        JSONObject data = JSON.parseObject((String) ((Map<?, ?>) answer.get(1)).get("data"));
        assertEquals("emptyBucketName", JSON.parseObject(data.getString("ossConfigBiz"), OSSConfig.class).BucketName);
        OSSConfig ossConfig = ToygerConfig.getInstance().getAliyunOssConfig();
        assertEquals("emptyBucketName", ossConfig.BucketName);
        assertEquals("p/", ossConfig.FileNamePrefix);
        assertEquals("opened", ToygerConfig.getInstance().getRetMessageSub("Z5100"));
        Map<String, String> form = form();
        assertEquals("InitDevice", form.get("Action"));
        assertEquals("tok", form.get("DeviceToken"));
        assertEquals("key", form.get("AccessKeyId"));
        assertFalse(form.get("Signature").isEmpty());
        assertFalse(form.containsKey("AppVersion"));
    }

    @Test
    public void zimInitReportsServerErrorsInvalidBodiesAndRefusals() throws Exception {
        answerWith("{\"Code\":\"2003\"}");
        presenter.zimInit(params("zimId", "sec-" + NORMAL_ID), callback);
        assertEquals(Arrays.asList("2003", "{\"Code\":\"2003\"}", "SERVER"), answer());
        Map<String, String> form = form();
        assertEquals("InitDeviceSecurity", form.get("Action"));
        assertEquals("2021-07-01", form.get("AppVersion"));

        answerWith("not json");
        presenter.zimInit(params("zimId", NORMAL_ID), callback);
        assertEquals(Arrays.asList("Z1043", "not json", null), answer());

        server.shutdown();
        presenter.zimInit(params("zimId", NORMAL_ID), callback);
        assertEquals("Z1012", answer().get(0));
    }

    @Test
    public void zimValidateSendsExtInfoAndOnRetryOnlyTheJpegsAtTheirIndexes() throws Exception {
        FileUploadManager files = FileUploadManager.getInstance();
        files.addUploadItem(0, "a.jpeg", new byte[]{1});
        files.addUploadItem(1, "b.jpeg", new byte[]{2});
        files.addUploadItem(3, "c.png", new byte[]{3});
        files.addUploadItem(4, "d.jpeg", new byte[]{4});
        ValidateParams validateParams = new ValidateParams();
        validateParams.zimId = NORMAL_ID;
        validateParams.data = "a.jpeg";
        validateParams.metaInfo = "{\"m\":1}";
        validateParams.ocrInfo = new OCRInfo();
        validateParams.ocrInfo.name = "Ann";
        answerWith("{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5120\",\"RetMessageSub\":\"ok\"}}");
        presenter.zimValidate(params("validateParams", validateParams, "ossErrorRetry", true), callback);

        assertEquals("onSuccess", answer().get(0));
        assertEquals("ok", ToygerConfig.getInstance().getRetMessageSub("Z5120"));
        Map<String, String> form = form();
        assertEquals("VerifyDevice", form.get("Action"));
        assertEquals("a.jpeg", form.get("CertifyData"));
        JSONObject extInfo = JSON.parseObject(form.get("ExtInfo"));
        assertEquals("{\"m\":1}", extInfo.getString("metaInfo"));
        assertEquals("Ann", extInfo.getString("confirmCertName"));
        JSONObject base64Info = JSON.parseObject(form.get("base64Info"));
        assertEquals(2, base64Info.size());
        assertEquals("AQ==", base64Info.getString("a.jpeg"));
        assertEquals("BA==", base64Info.getString("d.jpeg"));

        answerWith("{\"Code\":\"400\"}");
        presenter.zimValidate(params("validateParams", validateParams), callback);
        assertEquals(Arrays.asList("Z1043", "NET_RESPONSE_INVALID", "{\"Code\":\"400\"}"), answer());
        assertFalse(form().containsKey("base64Info"));
    }

    @Test
    public void zimNfcValidateAnswersEachOutcomeAndWritesInfoCache() throws Exception {
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        ZimValidateCallback validateCallback = new ZimValidateCallback() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onValidateFail(String code, String msg, String response) {
                outcomes.add("fail " + code + " " + msg);
            }

            @Override
            public void onServerError(String code, String response) {
                outcomes.add("server " + code);
            }

            @Override
            public void onError(String code, String msg) {
                outcomes.add("error " + code);
            }
        };
        ValidateParams validateParams = new ValidateParams();
        validateParams.zimId = "nfc";
        validateParams.data = "{\"zimData\":\"card\"}";
        String[][] cases = {
                {"{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5120\",\"ProductRetCode\":\"P\",\"ValidationRetCode\":\"V\"}}",
                        "success", "nfc.P.V"},
                {"{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5121\",\"RetMessageSub\":\"no\"}}",
                        "fail Z5121 no", "nfc.Z5121."},
                {"{\"Code\":\"2003\"}", "server 2003", "nfc.2003."},
                {"oops", "fail Z1043 NET_RESPONSE_INVALID", "nfc.Z1043."}};
        for (String[] c : cases) {
            answerWith(c[0]);
            presenter.zimNfcVerify(params("validateParams", validateParams, "zimValidateCallback", validateCallback), null);
            FaceDataFrameInfo.info_cache = null;
            assertEquals(c[1], outcomes.poll(10, TimeUnit.SECONDS));
            assertInfoCache(c[2]);
            Map<String, String> form = form();
            assertEquals("VerifyDeviceSecurity", form.get("Action"));
            assertEquals("card", form.get("CertifyData"));
            assertEquals("{}", form.get("ExtInfo"));
        }
        server.shutdown();
        presenter.zimNfcValidate(validateParams, validateCallback);
        assertEquals("error -1", outcomes.poll(10, TimeUnit.SECONDS));
        assertInfoCache("nfc.Z1012.");
    }

    /** info_cache is written right after the callback returns. */
    private static void assertInfoCache(String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(FaceDataFrameInfo.info_cache); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, FaceDataFrameInfo.info_cache);
    }

    @Test
    public void zimOCRIdentifyFillsNameAndNumberFromTheCertFields() throws Exception {
        answerWith("{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5120\",\"OcrInfo\":{\"certName\":\"Ann\",\"certNo\":\"42\"}}}");
        presenter.zimOCRIdentify(params("zimId", NORMAL_ID, "ossFileName", "front.jpeg", "isFront", true,
                "ocrBitmap64", "AQ==", "data", "{\"externParam\":\"{\\\"x\\\":1}\"}"), callback);
        List<Object> answer = answer();
        OCRInfo ocrInfo = JSON.parseObject((String) ((Map<?, ?>) answer.get(1)).get("data"), ZimOcrIdentifyRes.ResultObject.class).OcrInfo;
        assertEquals("Ann", ocrInfo.name);
        assertEquals("42", ocrInfo.num);
        Map<String, String> form = form();
        assertEquals("OcrDevice", form.get("Action"));
        assertEquals("OCR_ID_FACE", form.get("Side"));
        assertEquals("{\"x\":1}", form.get("ExtInfo"));
        assertEquals("AQ==", JSON.parseObject(form.get("base64Info")).getString("front.jpeg"));

        answerWith("{\"Code\":\"500\"}");
        presenter.zimOCRIdentify(params("zimId", NORMAL_ID, "ossFileName", "back.jpeg", "isFront", false), callback);
        assertEquals(Arrays.asList("Z1042", "{\"Code\":\"500\"}", "SERVER"), answer());
        form = form();
        assertEquals("OCR_ID_NATIONAL_EMBLEM", form.get("Side"));
        assertFalse(form.containsKey("ExtInfo"));
    }

    @Test
    public void zimVerifyDegradeDeviceSendsItsActionAndAnswersData() throws Exception {
        answerWith("{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"Z5120\",\"RetMessageSub\":\"ok\"}}");
        presenter.zimVerifyDegradeDevice(params("zimId", "sec-1", "metaInfo", "{}"), callback);
        List<Object> answer = answer();
        assertEquals("Z5120", JSON.parseObject((String) ((Map<?, ?>) answer.get(1)).get("data"), ZimValidateRes.ResultObject.class).RetCodeSub);
        Map<String, String> form = form();
        assertEquals("VerifyDegradeDevice", form.get("Action"));
        assertFalse(form.containsKey("AppVersion"));
    }

    @Test
    public void zimUploadLogSendsTheLinesAndHandsBackTheSameMap() throws Exception {
        answerWith("{\"Code\":\"200\"}");
        List<String> logs = new ArrayList<>(Arrays.asList("a,b", "c"));
        Map<String, Object> bizParams = params("logs", logs);
        presenter.zimUploadLog(bizParams, callback);
        assertSame(bizParams, answer().get(1));
        Map<String, String> form = form();
        assertEquals("UploadDeviceInfos", form.get("Action"));
        assertEquals(logs, JSON.parseArray(form.get("UploadInfos"), String.class));
    }

    @Test
    public void zimFileUploadPutsTheBytesToTheEndpointOrItsIp() throws Exception {
        OSSConfig ossConfig = new OSSConfig();
        ossConfig.OssEndPoint = "http://127.0.0.1:" + server.getPort();
        ossConfig.AccessKeyId = "id";
        ossConfig.AccessKeySecret = "s";
        ossConfig.SecurityToken = "t";
        ossConfig.BucketName = "b";
        server.enqueue(new MockResponse());
        presenter.zimFileUpload(params("ossConfig", ossConfig, "fileName", "p/face.jpeg", "type", "image/jpeg",
                "fileContent", new byte[]{9, 8}), callback);
        assertEquals("onSuccess", answer().get(0));
        RecordedRequest put = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT /p/face.jpeg", put.getRequestLine().substring(0, 16));
        assertTrue(put.getHeader("Authorization").startsWith("OSS id:"));
        assertEquals("t", put.getHeader("x-oss-security-token"));
        assertTrue(Arrays.equals(new byte[]{9, 8}, put.getBody().readByteArray()));

        ossConfig.OssEndPoint = "http://files.invalid:" + server.getPort();
        ossConfig.ossDomain = OssDomain.MAIN_IP;
        ossConfig.ossIpAddress = "127.0.0.1";
        server.enqueue(new MockResponse());
        presenter.zimFileUpload(params("ossConfig", ossConfig, "fileName", "f.jpeg", "fileContent", new byte[]{1}), callback);
        assertEquals("onSuccess", answer().get(0));
        assertEquals("files.invalid", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Host"));

        server.enqueue(new MockResponse().setResponseCode(403));
        presenter.zimFileUpload(params("ossConfig", ossConfig, "fileName", "f.jpeg", "fileContent", new byte[]{1}), callback);
        assertTrue(((String) answer().get(1)).startsWith("403"));

        ossConfig.ossIpAddress = "";
        assertFalse(presenter.zimFileUpload(params("ossConfig", ossConfig), callback));
        assertEquals("ossIpAddressIsNull", answer().get(1));
        ossConfig.ossDomain = OssDomain.BACKUP_IP;
        assertFalse(presenter.zimFileUpload(params("ossConfig", ossConfig), callback));
        assertEquals("backupOssIpAddressIsNull", answer().get(1));
        assertFalse(presenter.zimFileUpload(params("ossConfig", "not a config"), callback));
        assertEquals("NULL", answer().get(1));
        assertFalse(presenter.zimFileUpload(params(), callback));
        assertEquals("NULL", answer().get(1));
    }

    @Test
    public void smsCallsSucceedAtOnceAndOcrConfirmIsUnsupported() throws Exception {
        assertTrue(presenter.requestSMSVerifyCode(null, callback));
        assertEquals(Arrays.asList("onSuccess", null), answers.poll());
        assertTrue(presenter.checkSMSCode(null, callback));
        assertEquals(Arrays.asList("onSuccess", null), answers.poll());
        assertFalse(presenter.zimOCRConfirm(params(), callback));
        assertNull(answers.poll());
        assertEquals(0, server.getRequestCount());
    }
}
