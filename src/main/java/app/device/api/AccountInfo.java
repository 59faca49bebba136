/*
 * Carries account and device details and serialises them to JSON through one shared, lazily built
 * Gson. That Gson turns camelCase field names into underscored keys, so cliEmail is written as
 * cli_email.
 */
package app.device.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AccountInfo {

    public String devicesn;
    public String clientid;
    public String descr;
    public String cliEmail;
    public String otp;
    public String accid;
    public String role;
    public String vigEmail;
    public String email;
    public Boolean authorized;

    private static Gson gson = null;

    /**
     * Builds the shared Gson on first use and reuses it afterwards; it is synchronized so that
     * concurrent first calls create only one instance.
     */
    private static synchronized void ensureGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .disableHtmlEscaping()
                    .create();
        }
    }

    public String toJson() {

        ensureGson();

        return gson.toJson(this);
    }

}
