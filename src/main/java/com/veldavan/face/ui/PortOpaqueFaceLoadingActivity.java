package com.veldavan.face.ui;

/**
 * Same screen as PortFaceLoadingActivity; the manifest gives its orientation and theme.
 */
public class PortOpaqueFaceLoadingActivity extends PortFaceLoadingActivity {
}
