package com.veldavan.face.api;

/**
 * Hook of the wish (read-aloud) module. No such module is bundled, so there is nothing to prepare.
 */
public class DTFacadeWishExt {

    public static void init() {
    }
}
