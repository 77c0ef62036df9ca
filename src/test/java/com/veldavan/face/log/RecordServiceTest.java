package com.veldavan.face.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.TestHost;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.DTFacadeExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    @Test
    public void reportLogsDeliversTheEventsOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"Code\":\"200\"}"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        DTFacadeExt.initNetwork(true);
        ToygerConfig.getInstance().getNetworkEnv().safHost = "127.0.0.1:" + server.getPort();
        DTFacadeExt.initNetworkProxy(RuntimeEnvironment.getApplication());
        RecordService.getInstance().init(RuntimeEnvironment.getApplication(), "zim");
        RecordService.getInstance().recordEvent(2, "testEvent", "k", "v,w");

        RecordService.getInstance().reportLogs();
        List<String> lines = JSON.parseArray(TestHost.form(server.takeRequest(10, TimeUnit.SECONDS)).get("UploadInfos"), String.class);
        String last = lines.get(lines.size() - 1);
        assertEquals("testEvent", last.split(",")[15]);
        assertTrue(last.contains(RecordService.getInstance().getSessionId()));

        Thread.sleep(200);
        RecordService.getInstance().reportLogs();
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        server.shutdown();
    }
}
