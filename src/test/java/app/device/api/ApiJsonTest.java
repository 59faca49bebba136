/*
 * Checks the JSON mapping of the app's API types both ways: requests serialize under their wire
 * keys, and fromJson builds nested responses from server text. Each test builds or parses one
 * literal and asserts field by field, including fields the text leaves out.
 */
package app.device.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiJsonTest {

    @Test
    public void requestsSendTheirOwnKeys() {
        CommandRequest command = new CommandRequest();
        command.device_OS_name = "Android";
        command.user_password = "a<b>";
        assertEquals("{\"device_OS_name\":\"Android\",\"user_password\":\"a<b>\"}", command.toJson());

        AccountInfo account = new AccountInfo();
        account.cliEmail = "c@x.it";
        account.devicesn = "SN1";
        // cliEmail is expected under the key cli_email, and after devicesn even though it was set
        // first.
        assertEquals("{\"devicesn\":\"SN1\",\"cli_email\":\"c@x.it\"}", account.toJson());

        SensaleRequest sensale = new SensaleRequest();
        sensale.sensaleConnectTo = "7";
        sensale.auth3 = new SensaleRequest.HwAuth();
        sensale.auth3.hwname = "hw";
        // A nested object is expected inline, and sensaleConnectTo under a hyphenated key.
        assertEquals("{\"sensale-connect-to\":\"7\",\"auth3\":{\"hwname\":\"hw\"}}", sensale.toJson());
    }

    @Test
    public void syncResponseParsesServerJson() {
        SyncResponse sync = SyncResponse.fromJson("{\"result\":\"ok\",\"listrev\":4,\"accid\":\"A1\","
                + "\"clientlist\":[{\"id\":\"9\",\"status\":\"on\",\"descr\":\"Casa è\"}],"
                + "\"onsite\":{\"vig\":\"v\",\"nomecli\":\"Rossi\"},\"addcam\":true}");
        assertEquals("ok", sync.result);
        assertEquals(Integer.valueOf(4), sync.listrev);
        // A key missing from the text leaves the field null.
        assertNull(sync.token_expire);
        // Non-ASCII text must come through the parse unchanged.
        assertEquals("Casa è", sync.clientlist.get(0).descr);
        assertEquals("Rossi", sync.onsite.nomecli);
        assertTrue(sync.addcam);
        // adduser is not in the text yet must read false.
        assertFalse(sync.adduser);
    }

    @Test
    public void apiResponseParsesServerJson() {
        ApiResponse response = ApiResponse.fromJson("{\"error_code\":\"0\",\"port\":8443,"
                + "\"cfg_file\":{\"master_video_account\":\"m@x.it\",\"zone_video_mapping_array\":"
                + "[{\"zone_type\":\"wired\",\"zone_id\":3,\"video_device_sn\":\"SN\",\"video_channel_id\":1}]},"
                + "\"data\":{\"geo_fence_check\":{\"assigned_areas\":[{\"id\":\"2\",\"name\":\"Box\",\"state\":\"armed\"}]}}}");
        assertEquals("0", response.error_code);
        assertEquals(Integer.valueOf(8443), response.port);
        assertEquals("m@x.it", response.cfg_file.master_video_account);
        assertEquals(Integer.valueOf(3), response.cfg_file.zone_video_mapping_array.get(0).zone_id);
        assertEquals("Box", response.data.geo_fence_check.assigned_areas.get(0).name);
        // An empty string parses to null instead of throwing.
        assertNull(ApiResponse.fromJson(""));
    }
}
