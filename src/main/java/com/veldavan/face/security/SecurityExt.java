/*
 * Records each call unchanged through RecordService: lp logs its type, turned into a string, and
 * its id; lx logs only its event name.
 */
package com.veldavan.face.security;

import com.veldavan.face.log.RecordService;

/**
 * 安全埋点: 调用按原样记入 RecordService
 */
public class SecurityExt {
    public static final int LPS = 1;
    public static final int LPE = 2;

    public static void lp(int type, String id) {
        RecordService.getInstance().recordEvent(2, "lp", "type", String.valueOf(type), "id", id);
    }

    public static void lx() {
        RecordService.getInstance().recordEvent(2, "lx");
    }
}
