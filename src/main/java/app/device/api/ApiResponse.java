/*
 * Models a server reply as a flat set of nullable fields plus nested video-config and geofence
 * blocks, parsed from JSON and written back to it through one shared, lazily built Gson. The dash
 * naming policy only rewrites uppercase letters, so the underscored field names here map to
 * identical JSON keys.
 */
package app.device.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ApiResponse {

    // Nullable Common Parameters
    public String error_code;
    public String error_message;

    public String target;
    public String command;
    public String source;
    public String system;
    public String reason;

    public String type;
    public Integer port;
    public String otp;
    public String user_name;
    public String user_password;
    public String ip_address;
    public String device;

    /**
     * Uses the same type as the request's cfg_file, so request and reply share the zone-to-video
     * mapping layout.
     */
    public CommandRequest.VideoConfig cfg_file;

    public GeoFenceCheckResult data;

    public static class AreaInfo {
        public String id;
        public String name;
        public String state;
    }

    public static class AreaListResult {
        public String error_code;
        public String error_message;
        public ArrayList<AreaInfo> assigned_areas;
    }

    public static class GeoFenceCheckResult {
        public AreaListResult geo_fence_check;
    }

    private static Gson gson = null;

    private static synchronized void ensureGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create();
        }
    }

    /**
     * Returns null for null input, throws Gson's JsonSyntaxException on malformed JSON and ignores
     * unknown keys.
     */
    public static ApiResponse fromJson(String json) {

        ensureGson();

        return gson.fromJson(json, ApiResponse.class);
    }

    public String toJson() {

        ensureGson();

        return gson.toJson(this);
    }
}
