package com.veldavan.face.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veldavan.face.TestHost;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.ui.UICustomParams;
import com.veldavan.face.utils.LocalPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<List<String>> answers = new LinkedBlockingQueue<>();
    private final APICallback<String> callback = new APICallback<String>() {
        @Override
        public void onSuccess(String result) {
            answers.add(Arrays.asList("onSuccess", result));
        }

        @Override
        public void onError(String errorCode, String msg, String rpcId) {
            answers.add(Arrays.asList(errorCode, msg));
        }
    };

    @Test
    public void preloadDownloadsTheModelsAndKeepsTheirPaths() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("face-model"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Map<String, Object> params = new HashMap<>();
        params.put("modelURL", server.url("/face.bin").toString());
        params.put("mouthModelURL", 5);
        DTFacade.preload(app, params, callback);
        assertEquals("onSuccess", answers.poll(10, TimeUnit.SECONDS).get(0));
        File face = new File(LocalPreferencesUtil.getString("faceModelURL", null));
        assertEquals("face-model", new String(Files.readAllBytes(face.toPath())));
        assertEquals(null, LocalPreferencesUtil.getString("mouthModelURL", null));

        String missing = server.url("/missing.bin").toString();
        params.put("modelURL", missing);
        DTFacade.preload(app, params, callback);
        List<String> answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals("MODEL_DOWNLOAD_FAIL", answer.get(0));
        assertTrue(answer.get(1), answer.get(1).startsWith(missing));
        server.shutdown();

        DTFacade.preload(null, params, callback);
        assertEquals(Arrays.asList("NULL-PARAMS", RecordService.getInstance().getSessionId()), answers.poll());
    }

    @Test
    public void theTopTipIsInTheLanguageThatTheAppAsksFor() throws Exception {
        TestHost.newProcess();
        TestHost.signPackage(app);
        DTFacade.init(app, null);
        HashMap<String, String> dataFields = new HashMap<>();
        dataFields.put("ext_params_key_top_tip_index", "ext_params_key_tip_index_tt");

        new DTFacade(app).verify("zim", false, dataFields, null);
        assertEquals("Keep your face inside the frame", UICustomParams.TOP_TIP_TEXT);

        ToygerConfig.getInstance().release();
        Map<String, Object> params = new HashMap<>();
        params.put("ext_params_key_languageFromApp", "zh");
        DTFacade.preload(app, params, null);
        new DTFacade(app).verify("zim", false, dataFields, null);
        assertEquals("请将面部保持在框内", UICustomParams.TOP_TIP_TEXT);
    }
}
