package com.veldavan.face.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.veldavan.face.TestHost;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.DTFacade;
import com.veldavan.face.api.DTResponse;
import com.veldavan.face.api.IDTCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * verify through the loading screen, a service on 127.0.0.1 and the host's camera to the DTResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyFlowTest {

    private final MockWebServer server = new MockWebServer();
    private final List<DTResponse> responses = new ArrayList<>();
    private final List<String> uploads = new ArrayList<>();
    private Application app;
    private int initStatus = 200;
    private String verifySubCode = "Z5120";

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("PUT".equals(request.getMethod())) {
                    uploads.add(request.getPath());
                    return new MockResponse();
                }
                String body = request.getBody().readUtf8();
                if (body.contains("Action=InitDevice")) {
                    return new MockResponse().setResponseCode(initStatus).setBody("{\"Code\":\"200\",\"ResultObject\":{"
                            + "\"AccessKeyId\":\"id\",\"AccessKeySecret\":\"s\",\"SecurityToken\":\"t\",\"BucketName\":\"b\","
                            + "\"FileName\":\"up/\",\"OssEndPoint\":\"http://127.0.0.1:" + server.getPort() + "\"}}");
                }
                if (body.contains("Action=VerifyDevice")) {
                    return new MockResponse().setBody("{\"Code\":\"200\",\"ResultObject\":{\"RetCodeSub\":\"" + verifySubCode + "\"}}");
                }
                return new MockResponse().setBody("{\"Code\":\"200\"}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        TestHost.signPackage(app);
        DTFacade.init(app, null);
        ToygerConfig.getInstance().getNetworkEnv().safHost = "127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        ZimActivityLifeCircle.getInstance().finishActivity();
        server.shutdown();
    }

    /** Starts verify and its screen; answers the camera with a photo, or cancels it when photo is false. */
    private DTResponse verify(HashMap<String, String> dataFields, boolean photo) throws Exception {
        new DTFacade(app).verify("0123456789abcdef0123456789abcdef", false, dataFields, new IDTCallback() {
            @Override
            public void response(DTResponse response) {
                responses.add(response);
            }
        });
        Activity screen = TestHost.startScreen(shadowOf(app).getNextStartedActivity());
        ShadowActivity.IntentForResult[] camera = {null};
        TestHost.loopUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                camera[0] = next;
            }
            return camera[0] != null || !responses.isEmpty();
        });
        if (responses.isEmpty()) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            shadowOf(screen).receiveResult(camera[0].intent, photo ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    photo ? new Intent().putExtra("data", bitmap) : null);
            TestHost.loopUntil(() -> !responses.isEmpty());
        }
        assertTrue(screen.isFinishing());
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    @Test
    public void aGoodPhotoPasses() throws Exception {
        DTResponse response = verify(null, true);
        assertEquals(1000, response.code);
        assertEquals("Z5120", response.reason);
        assertEquals("[/up/face.jpeg]", uploads.toString());
    }

    @Test
    public void anotherSubCodeDoesNotPass() throws Exception {
        verifySubCode = "Z5128";
        DTResponse response = verify(null, true);
        assertEquals(2006, response.code);
        assertEquals("Z5128", response.reason);
    }

    @Test
    public void aCancelledCameraIsAUserExit() throws Exception {
        assertEquals(1003, verify(null, false).code);
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void aFailedInitIsANetworkError() throws Exception {
        initStatus = 500;
        DTResponse response = verify(null, false);
        assertEquals(2002, response.code);
        assertEquals("Z1012", response.reason);
    }

    @Test
    public void aLiveScreenRefusesASecondVerifyAndTheLandScreenIsChosen() throws Exception {
        HashMap<String, String> land = new HashMap<>();
        land.put("ext_params_key_screen_orientation", "ext_params_val_screen_land");
        new DTFacade(app).verify("first", false, land, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LandFaceLoadingActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = TestHost.startScreen(started);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                app.getPackageManager().getActivityInfo(started.getComponent(), 0).screenOrientation);
        assertNull(screen.getActionBar());
        assertTrue(ZimActivityLifeCircle.getInstance().hasVerifyActivity());

        new DTFacade(app).verify("second", false, null, new IDTCallback() {
            @Override
            public void response(DTResponse response) {
                responses.add(response);
            }
        });
        assertEquals("Z1024", responses.get(0).reason);
        assertEquals(1001, responses.get(0).code);
        assertTrue(screen.isFinishing());
        assertFalse(ZimActivityLifeCircle.getInstance().hasVerifyActivity());
    }
}
