/*
 * Serialises a query request carrying a connection target, query text and an auth block of sid,
 * hwname and uid. The dash policy writes camelCase fields with dashes, so sensaleConnectTo becomes
 * sensale-connect-to, and HTML characters are not escaped.
 */
package app.device.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SensaleRequest {

    public static class HwAuth {
        public String sid;
        public String hwname;
        public String uid;
    }
    public String sensaleConnectTo;
    public String sensaleQuery;
    public HwAuth auth3;

    private static Gson gson = null;

    private static synchronized void ensureGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .disableHtmlEscaping()
                    .create();
        }
    }

    public String toJson() {

        ensureGson();

        return gson.toJson(this);
    }

}
