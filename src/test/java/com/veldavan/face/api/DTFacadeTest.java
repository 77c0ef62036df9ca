/*
 * Robolectric tests of DTFacade's public entry points. Each test starts from TestHost.newProcess,
 * so the facade's static flags and ToygerConfig are cleared, and TestHost.signPackage decides
 * whether the signature check passes. Answers are collected by one callback into responses, and
 * the screen launch and record log files are inspected directly.
 */
package com.veldavan.face.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.TestHost;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ui.PortFaceLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTFacadeTest {

    private Application app;
    /**
     * Every answer in arrival order, so the tests can check both count and order.
     */
    private final List<DTResponse> responses = new ArrayList<>();
    private final IDTCallback callback = new IDTCallback() {
        @Override
        public void response(DTResponse response) {
            responses.add(response);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
    }

    @Test
    public void initAnswersByContextAndSignature() throws Exception {
        // A null context gives -1, an unsigned package -2, and the same app once signed 0.
        assertEquals(-1, DTFacade.init(null, null));
        assertEquals(-2, DTFacade.init(app, null));
        TestHost.signPackage(app);
        assertEquals(0, DTFacade.init(app, null));
    }

    @Test
    public void getMetaInfoDescribesTheDeviceAndIsStored() throws Exception {
        TestHost.signPackage(app);
        JSONObject meta = JSON.parseObject(DTFacade.getMetaInfo(app, null));
        assertEquals(app.getPackageName(), meta.getString("appName"));
        assertFalse(meta.getString("apdidToken").isEmpty());
        assertEquals("android", meta.getString("deviceType"));
        assertNotNull(meta.getString("securityVersion"));
        assertFalse(meta.containsKey("guardToken"));
        // The stored meta info equals the returned JSON once re-serialized.
        assertEquals(meta.toJSONString(), ToygerConfig.getInstance().getMetaInfo());

        // The three-argument form with true adds guardToken and replaces the stored meta info.
        String withGuard = DTFacade.getMetaInfo(app, null, true);
        assertTrue(JSON.parseObject(withGuard).containsKey("guardToken"));
        assertEquals(withGuard, ToygerConfig.getInstance().getMetaInfo());
    }

    @Test
    public void verifyAnswersEarlyWhenItCannotStart() throws Exception {
        // Four failing calls in turn: no context, an init made before signing, signing without a
        // new init, then a successful init with an empty id.
        new DTFacade(null).verify("id", false, null, callback);
        DTFacade.init(app, null);
        new DTFacade(app).verify("id", false, null, callback);
        TestHost.signPackage(app);
        new DTFacade(app).verify("id", false, null, callback);
        DTFacade.init(app, null);
        new DTFacade(app).verify("", false, null, callback);

        // Expected reasons in call order; each answer also carries code 1001.
        String[] reasons = {"Z1035", "SIGNATURE_CHECK_FAILED", "Z1036", "Z1037"};
        assertEquals(reasons.length, responses.size());
        for (int i = 0; i < reasons.length; i++) {
            assertEquals(reasons[i], responses.get(i).reason);
            assertEquals(1001, responses.get(i).code);
        }
        // None of the early answers opens a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateContextMovesWhereTheScreenStarts() throws Exception {
        TestHost.signPackage(app);
        DTFacade.init(app, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DTFacade facade = new DTFacade(app);
        // The screen is then started from the host activity rather than the application.
        facade.updateContext(host);
        facade.verify("zim", false, null, callback);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PortFaceLoadingActivity.class.getName(), started.getComponent().getClassName());
        // Launched from an activity, so the test expects no NEW_TASK flag.
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNotNull(started.getStringExtra("toyger_meta_info"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendResponseMapsEachCodeLogsAndReleases() throws Exception {
        // Rows are input code, expected response code and expected reason; "VerifyError|Z9"
        // answers with the part after the bar, and null answers 1001 with Z1000.
        String[][] table = {
                {"Z5120", "1000", "Z5120"},
                {"VerifyError|Z9", "2006", "Z9"},
                {"A7001", "2006", "A7001"},
                {"Z1012", "2002", "Z1012"},
                {"Z1006", "1003", "Z1006"},
                {"2003", "2003", "2003"},
                {"Z1024", "1001", "Z1024"},
                {null, "1001", "Z1000"}};
        DTFacade facade = new DTFacade(app);
        Field zimCallback = DTFacade.class.getDeclaredField("zimCallback");
        zimCallback.setAccessible(true);
        for (String[] row : table) {
            // Set again for each row because, as the call after the loop shows, a callback
            // receives only one response.
            zimCallback.set(facade, callback);
            // Set before each call and expected to be null afterwards, so sendResponse releases
            // the config.
            ToygerConfig.getInstance().setZimId("zim");
            facade.sendResponse("zim", row[0]);
            DTResponse response = responses.get(responses.size() - 1);
            assertEquals(row[0], Integer.parseInt(row[1]), response.code);
            assertEquals(row[2], response.reason);
            assertEquals("zim", response.id);
            assertNull(ToygerConfig.getInstance().getZimId());
        }
        // No callback is set now, so this call must add no response.
        facade.sendResponse("zim", "Z5120");
        assertEquals("a response goes out once per callback", table.length, responses.size());

        // Each record log line is comma-separated, with the event name in the sixteenth field;
        // counting finalResult lines shows one per answered row and none for the extra call.
        File[] logs = new File(app.getFilesDir(), "dtf_record").listFiles();
        StringBuilder all = new StringBuilder();
        for (File log : logs) {
            all.append(new String(Files.readAllBytes(log.toPath())));
        }
        int finalResults = 0;
        for (String line : all.toString().split("\n")) {
            finalResults += line.split(",")[15].equals("finalResult") ? 1 : 0;
        }
        assertEquals(table.length, finalResults);
    }
}
