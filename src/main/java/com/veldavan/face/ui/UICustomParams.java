/*
 * Holds the UI switches as public static fields with their defaults, shared process-wide;
 * PortFaceLoadingActivity reads APPLY_WAVE_LOADING to show or hide its progress view.
 */
package com.veldavan.face.ui;

/**
 * 调用方可定制的界面参数, 每次 verify 重新设置
 */
public class UICustomParams {
    public static String OCR_BOTTOM_COLOR = null;
    public static String FACE_PROGRESS_COLOR = null;
    public static String TOP_TIP_TEXT = "";
    public static boolean OPEN_WEBVIEW_RENDER = false;
    public static boolean NEED_DEFAULT_PERMISSION_TOAST = false;
    public static long NEED_DEFAULT_PERMISSION_TOAST_DURATION = 2000;
    public static boolean NEED_FACE_NOTICE = false;
    public static boolean AUTH_WORKFLOW_PROGRESS_SHOW = false;
    public static boolean APPLY_WAVE_LOADING = true;
    public static String FACE_CIRCLE_SIZE = "M";
}
