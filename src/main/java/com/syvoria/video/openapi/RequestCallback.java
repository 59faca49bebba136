package com.syvoria.video.openapi;

/** What a rename request answers: its error, or that the name was changed. */
public interface RequestCallback extends ErrorCallback, DeviceNameCallback {
}
