/*
 * DeviceApi.unbindDevice calls onRefresh(true) after a 200 answer, or onError with the failure.
 */
package com.syvoria.video.openapi;

/** Told when a change on the video cloud is done, so the list can be loaded again. */
public interface RefreshListener {
    void onRefresh(boolean refreshing);

    void onError(Throwable error);
}
