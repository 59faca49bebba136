/*
 * ConfigManager.post calls onSuccess with the parsed body, or onError with the caught exception.
 */
package com.syvoria.video.openapi;

/** The answer to one video cloud request, delivered on the main thread. */
public interface ApiCallback<T> {
    void onSuccess(T response);

    void onError(Throwable error);
}
