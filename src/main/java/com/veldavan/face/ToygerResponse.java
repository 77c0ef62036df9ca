/*
 * The result holder handed to the face extension when a flow ends; it holds no state of its own.
 */
package com.veldavan.face;

public class ToygerResponse {

    private static final ToygerResponse sInstance = new ToygerResponse();

    public static ToygerResponse getInstance() {
        return sInstance;
    }
}
