/*
 * The host app's part of a face verification, played under Robolectric: it starts the stand-in
 * VerifyServer (stubs/server) on a free loopback port, signs the app package as an installed app is
 * signed, inits the SDK, points the network env at the server, prints the meta info, runs verify
 * through the loading screen, plays the host's camera with a small photo and prints the DTResponse.
 *
 * Run: mvn -B test -Dtest=VerifyExample
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.DTFacade;
import com.veldavan.face.api.DTResponse;
import com.veldavan.face.api.IDTCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VerifyExample {

    @Test
    public void verifyWithTheStandInService() throws Exception {
        VerifyServer server = VerifyServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature("30820122300d06092a")};

            System.out.println("init: " + DTFacade.init(app, null));
            ToygerConfig.getInstance().getNetworkEnv().safHost = "127.0.0.1:" + server.port();
            System.out.println("metaInfo: " + DTFacade.getMetaInfo(app, null));

            final DTResponse[] response = new DTResponse[1];
            String zimId = UUID.randomUUID().toString().replace("-", "");
            new DTFacade(app).verify(zimId, false, null, new IDTCallback() {
                @Override
                public void response(DTResponse dtResponse) {
                    response[0] = dtResponse;
                }
            });
            Intent intent = shadowOf(app).getNextStartedActivity();
            System.out.println("verify started " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen action bar: " + (activity.getActionBar() == null ? "none" : activity.getActionBar().getTitle()));

            // The host's camera: answer the screen's photo request with a small picture.
            ShadowActivity.IntentForResult cameraRequest = null;
            long deadline = System.currentTimeMillis() + 30000;
            while (response[0] == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cameraRequest == null && (cameraRequest = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    System.out.println("camera asked: " + cameraRequest.intent.getAction());
                    Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                    photo.eraseColor(Color.rgb(224, 172, 105));
                    shadowOf(activity).receiveResult(cameraRequest.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
                }
                Thread.sleep(20);
            }
            DTResponse result = response[0];
            System.out.println(result == null ? "no DTResponse within 30 s"
                    : "DTResponse: code=" + result.code + " reason=" + result.reason + " id=" + result.id
                    + " retMessageSub=" + result.retMessageSub + " deviceToken=" + result.deviceToken);
        } finally {
            server.stop();
        }
    }
}
