/*
 * The four pad directions; LcCloudRudderView passes null for none.
 */
package com.syvoria.video.view;

/** The way the PTZ pad is pushed. */
public enum SlideDirection {
    Left, Right, Up, Down
}
