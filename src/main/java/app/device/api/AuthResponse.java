/*
 * Parses an authentication reply read from a stream into a result string, a session block and an
 * array of sensale entries. Under the dash naming policy, camelCase fields expect dashed keys, so
 * sensaleList reads the key sensale-list and newSid reads new-sid.
 */
package app.device.api;

import app.device.util.AppConstants;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;

public class AuthResponse {

    public static class SessionInfo {
        public String uid;
        public String newSid;
    }
    public static class SensaleEntry {
        public String id;
        public String codper;
        public String descr;
    }
    public String result;
    public SessionInfo auth3;
    public SensaleEntry[] sensaleList;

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
     * Decodes the stream with AppConstants.CHARSET rather than the platform default. The reader is
     * never closed here, so the caller keeps ownership of closing the stream.
     */
    public static AuthResponse fromJson(InputStream is) {

        ensureGson();

        return gson.fromJson(
                new InputStreamReader(
                        is,
                        AppConstants.CHARSET
                ),
                AuthResponse.class
        );
    }

}
