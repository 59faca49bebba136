/*
 * Holds per-stream playback state; the sound and recording flags start false, while isPlaying and
 * bateMode start null.
 */
package app.device.api;

import java.util.ArrayList;

public class LiveInfoHolder {

    public static class LiveInfo {
        public Boolean isOpenSound = false;
        public Integer bateMode;
        public Boolean isRecord = false;
        public Boolean isPlaying;
    }
    public ArrayList<LiveInfo> liveInfoArrayList;
}
