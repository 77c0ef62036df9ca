package com.veldavan.face.api;

import android.content.Context;
import android.content.Intent;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerResponse;

import java.util.HashMap;

/**
 * Hooks of the face-guard module. No such module is bundled: it has no version, no state to set up
 * or reset, and adds nothing to the intent or the response.
 */
public class DTFacadeFaceExt {

    public static void initOthers(Context context, boolean isIPv6) {
    }

    public static String getFaceGuardVersion() {
        return null;
    }

    public static void init() {
    }

    public static void initWorkState() {
    }

    public static void initCallBack(DTFacade facade, HashMap<String, String> dataFields, Intent intent) {
    }

    public static void updateResult(DTResponse response, long timeCost, ToygerResponse toygerResponse, ToygerConfig config) {
    }

    public static void release() {
    }
}
