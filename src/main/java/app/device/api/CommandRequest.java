/*
 * Builds an outgoing command as JSON, covering device and app identity, credentials, the command
 * target, and optional video-config and geofence payloads. The IDENTITY policy writes every field
 * name verbatim, which keeps mixed-case keys such as device_OS_name, and HTML escaping is off so
 * characters like < and & are written as-is.
 */
package app.device.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class CommandRequest {

    public String device;
    public String fcm_token;
    public String source;
    public String device_app_version;
    public String device_app_name;
    public String device_OS_name;
    public String device_OS_version;
    public String user_name;
    public String command;
    public String target;
    public String type;
    public String otp;
    public String sound_alarm;
    public String user_password;
    public String system;
    public VideoConfig cfg_file;
    public GeoFenceContainer data;

    /**
     * Maps each zone, by its type and id, to a video device serial and channel id, all under one
     * master video account.
     */
    public static class VideoConfig {
        public String master_video_account;
        public ArrayList<ZoneVideoMapping> zone_video_mapping_array;

        public static class ZoneVideoMapping {
            public String zone_type;
            public Integer zone_id;
            public String video_device_sn;
            public Integer video_channel_id;
        }
    }

    public static class GeoFenceAuth {
        public String user;
        public String auth;
    }

    public static class GeoFenceContainer {
        public GeoFenceAuth geo_fence_check;
    }

    private static Gson gson = null;

    private static synchronized void ensureGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .disableHtmlEscaping()
                    .create();
        }
    }

    /**
     * Fields left null are omitted from the output, since Gson skips nulls by default.
     */
    public String toJson() {
        ensureGson();
        return gson.toJson(this);
    }
}
