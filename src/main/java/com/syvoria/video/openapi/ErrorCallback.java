/*
 * Receives the IOException or RuntimeException a DeviceApi request failed with, on the main
 * thread.
 */
package com.syvoria.video.openapi;

/** A video cloud request that failed: no answer, or the cloud refused it. */
public interface ErrorCallback {
    void onRequestError(Throwable throwable);
}
