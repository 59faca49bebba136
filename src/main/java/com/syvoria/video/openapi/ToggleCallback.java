/*
 * Shared by two DeviceApi setters; each calls only its own method, with true on any 200 answer.
 */
package com.syvoria.video.openapi;

/** A camera's switch was changed: the image flip or the status LED. */
public interface ToggleCallback extends ErrorCallback {
    void onFrameReverseModified(boolean result);

    void onBreathingLightModified(boolean result);
}
