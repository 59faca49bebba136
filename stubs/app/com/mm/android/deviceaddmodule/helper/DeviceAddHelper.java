// Stand-in for the video maker's device-add module (not served by any registry): its check of the
// names a user gives a device or a channel.
package com.mm.android.deviceaddmodule.helper;

public class DeviceAddHelper {
    /** The name without the characters a device name can't hold: letters, digits, spaces and "-_.@" stay. */
    public static String strDeviceNameFilter(String name) {
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || "-_.@".indexOf(c) >= 0)
                kept.append(c);
        }
        return kept.toString();
    }
}
