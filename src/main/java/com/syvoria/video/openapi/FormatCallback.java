/*
 * Receives DeviceApi.formatSDCard's parsed answer; its result string is passed through unread.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.FormatSDCardData;

/** The camera's SD card is being formatted. */
public interface FormatCallback extends ErrorCallback {
    void onFormatResult(FormatSDCardData.Response params);
}
