// Stand-in for the video maker's player SDK (not served by any registry): what a play window tells
// the app. Each method does nothing until the app overrides it.
package com.lechange.opensdk.listener;

public class LCOpenSDK_EventListener {
    /** The way a finger moves over a window. */
    public enum Direction {
        Left, Right, Up, Down
    }

    public enum ZoomType {
        ZoomIn, ZoomOut
    }

    /** A stream has begun in window index. */
    public void onPlayBegan(int index) {
    }

    /** A recording played to its end. */
    public void onPlayFinished(int index) {
    }

    /** The time shown, in seconds since 1970, once a second while a recording plays. */
    public void onPlayerTime(int index, long time) {
    }

    /** A stream could not go on: code and the source that reports it. */
    public void onPlayerResult(int index, String code, int resultSource) {
    }

    public void onStreamCallback(int index, byte[] data, int length) {
    }

    public void onControlClick(int index, float x, float y) {
    }

    public void onWindowDBClick(int index, float x, float y) {
    }

    public void onWindowLongPressBegin(int index, Direction direction, float x, float y) {
    }

    public void onWindowLongPressEnd(int index) {
    }

    public boolean onSlipBegin(int index, Direction direction, float x, float y) {
        return false;
    }

    public void onSlipping(int index, Direction direction, float startX, float startY, float x, float y) {
    }

    public void onSlipEnd(int index, Direction direction, float x, float y) {
    }

    public void onZooming(int index, float scale) {
    }

    public void onZoomEnd(int index, ZoomType zoomType) {
    }
}
