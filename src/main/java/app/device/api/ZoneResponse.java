/*
 * Parses a reply that carries one zone's type and index in a nested zone_info object, using its
 * own lazily built Gson.
 */
package app.device.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ZoneResponse {
    public static class ZoneInfo {
        public String type;
        public Integer index;
    }
    public ZoneInfo zone_info;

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
     * A missing zone_info key leaves that field null, so callers must check it before reading type
     * or index.
     */
    public static ZoneResponse fromJson(String json) {

        ensureGson();

        return gson.fromJson(json, ZoneResponse.class);
    }

}
