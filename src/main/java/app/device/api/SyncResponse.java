/*
 * Parses a sync reply holding a list revision, token data, a client list, a work list, the current
 * onsite entry and two permission flags. Field names that already use underscores, such as
 * token_expire, keep their keys under the dash policy.
 */
package app.device.api;

import app.device.util.AppConstants;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SyncResponse {

    public String result;
    public Integer listrev;
    public String accid;
    public String token;
    public Integer token_expire;
    public String devicesn;
    public String lic;

    public static class ClientEntry {
        public String id;
        public String status;
        public String descr;
    }
    public ArrayList<ClientEntry> clientlist;

    public static class WorkEntry {
        public String vig;
        public String nomevig;
        public String cli;
        public String nomecli;
    }
    public ArrayList<WorkEntry> worklist;
    public WorkEntry onsite;
    /**
     * These are primitive booleans, so a missing key reads as false rather than null.
     */
    public boolean adduser;
    public boolean addcam;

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
     * Round-trips the string through AppConstants.CHARSET bytes before parsing. Unlike
     * ApiResponse.fromJson, a null string throws a NullPointerException at getBytes instead of
     * returning null.
     */
    public static SyncResponse fromJson(String json) {

        ensureGson();

        Charset charset = AppConstants.CHARSET;
        return gson.fromJson(
                new InputStreamReader(
                        new ByteArrayInputStream(
                                json.getBytes(charset)
                        ),
                        charset
                ),
                SyncResponse.class
        );
    }

}
