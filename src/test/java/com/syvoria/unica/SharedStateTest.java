/*
 * Checks parts of the app's shared static state and helpers: how device entries are ordered and
 * filtered, which photo count a selected event sets, null-safe string comparison and resource
 * lookup, and two connection attempts that must fail with a toast. Most tests start the activity
 * through InstallationListTest.start first. They then write straight into the static AppState
 * fields that the activity reads, and call its methods.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SharedStateTest {

    /**
     * Builds an entry with only its kind, order and output switch set. When enabled is false the
     * entry gets OUT_ENABLE_NO, which marks an output to be dropped by the sort.
     */
    private static DeviceStore.DeviceEntry entry(DeviceStore.DeviceKind kind, int sortOrder, boolean enabled) {
        DeviceStore.DeviceEntry e = new DeviceStore.DeviceEntry();
        e.kind = kind;
        e.sortOrder = sortOrder;
        e.enableState = enabled ? DeviceStore.EnableState.OUT_ENABLE_YES : DeviceStore.EnableState.OUT_ENABLE_NO;
        return e;
    }

    @Test
    public void entriesAreGroupedSortedAndDisabledOutputsDropped() {
        MainActivity activity = InstallationListTest.start();
        DeviceStore.DeviceEntry smoke = entry(DeviceStore.DeviceKind.SMOKEGEN, 1, true);
        DeviceStore.DeviceEntry out2 = entry(DeviceStore.DeviceKind.OUT, 2, true);
        DeviceStore.DeviceEntry out1 = entry(DeviceStore.DeviceKind.OUT, 1, true);
        DeviceStore.DeviceEntry off = entry(DeviceStore.DeviceKind.OUT, 0, false);
        DeviceStore.DeviceEntry motor = entry(DeviceStore.DeviceKind.MOTOR, 5, true);
        // The entries are added out of order, with the disabled output in the middle, so one
        // result shows both the ordering and the filtering.
        AppState.deviceStore.entries.addAll(java.util.Arrays.asList(smoke, out2, motor, off, out1));
        activity.appState.sortDeviceEntries();
        // The two enabled outputs come first in sortOrder (1 before 2), then the motor, then the
        // smoke generator. The disabled output has sortOrder 0 but is gone rather than first, so
        // five entries become four.
        assertArrayEquals(new Object[] {out1, out2, motor, smoke}, AppState.deviceStore.entries.toArray());
        // getEntriesOfType reads the same sorted store and returns exactly its one MOTOR entry.
        assertEquals(1, AppState.getEntriesOfType(DeviceStore.DeviceKind.MOTOR).size());
    }

    @Test
    public void selectedEventTakesItsPhotoCount() {
        InstallationListTest.start();
        // Event slot 7 gets id 31 and three photos. selectPhoto finds the event by its id, not by
        // its position.
        AppState.deviceStore.events.get(7).eventId = 31;
        AppState.deviceStore.events.get(7).photoCount = 3;
        AppState.selectPhoto(31, 0, 0, "");
        assertEquals(3, AppState.photoCount);
        // An id that no event has gives a count of 1, not the 3 left over from the previous
        // selection.
        AppState.selectPhoto(99, 0, 0, "");
        assertEquals(1, AppState.photoCount);
    }

    @Test
    public void stringEqualityIsNullSafe() {
        // null equals only null. An empty string is not treated like null, in either argument
        // position.
        assertTrue(CommonUtils.isEqual(null, null));
        assertFalse(CommonUtils.isEqual(null, ""));
        assertFalse(CommonUtils.isEqual("Web", null));
        assertTrue(CommonUtils.isEqual("Web", "Web"));
        // getResourceId looks up a name as a field of the given R class, so "keyIP" yields
        // R.string.keyIP.
        assertEquals(R.string.keyIP, CommonUtils.getResourceId("keyIP", R.string.class));
        // jstrToC adds a terminating zero, so two characters become three bytes.
        assertArrayEquals(new byte[] {'a', 'b', 0}, AppState.connection.jstrToC("ab"));
    }

    @Test
    public void anUnreachablePanelEndsInItsMessage() throws Exception {
        int port;
        // Binding port 0 takes a free port. Closing the socket straight away leaves that port with
        // nothing listening, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        InstallationListTest.savePanel(0, "Villa", "127.0.0.1:" + port, "1234", "admin", "admin1");
        MainActivity activity = InstallationListTest.start();
        activity.connectToDevice(0);
        // The failure is reported later, not inside connectDevice. The loop idles the main looper
        // every 20 ms until a toast appears or five seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.errConnUnreachable), ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.isNotConnected, activity.getConnectionStatus());
        activity.finish();
    }

    @Test
    public void tooLongCredentialsAreRefusedBeforeConnecting() {
        MainActivity activity = InstallationListTest.start();
        AppState.connection.User = "u";
        // The password has 34 characters, more than the connection accepts. connectDevice refuses
        // it before connecting, so errDisconnFailed shows and the status stays isNotConnected.
        AppState.connection.Passwd = "0123456789012345678901234567890123";
        activity.appState.connectDevice(true);
        assertEquals(activity.getString(R.string.errDisconnFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.isNotConnected, activity.getConnectionStatus());
    }
}
