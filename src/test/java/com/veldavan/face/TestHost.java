package com.veldavan.face;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.veldavan.face.api.DTFacade;
import com.veldavan.face.log.RecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the tests do as the host app and as a new process.
 */
public final class TestHost {

    /** Signs the app package that the manifest gave, in place, the way an installed app is signed. */
    public static void signPackage(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a")};
    }

    /** Clears DTFacade's process-wide state, as in a new process. */
    public static void newProcess() throws Exception {
        for (String name : new String[]{"isInited", "sDelayInited", "deviceToken"}) {
            Field field = DTFacade.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        ToygerConfig.getInstance().release();
        RecordService.getInstance().resetLogFilePath(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done, for at most 20 seconds. */
    public static void loopUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The form fields of a request that the service client sent. */
    public static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    /** Creates the screen that the intent names, as the system would. */
    public static Activity startScreen(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
