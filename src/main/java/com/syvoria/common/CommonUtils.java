/*
 * Stateless static helpers: a null-tolerant string comparison, a connectivity check, resource ids
 * looked up by name either through Resources or by reflection on an R class, and the phone's id
 * and model text.
 */
package com.syvoria.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Small helpers shared by the screens: string equality, the network check and resource lookups by
 * name.
 */
public class CommonUtils {

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The id of the resource of that name and type in the app's package, or 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        // getIdentifier searches by name at run time, which is slower than a compiled R field.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The value of the static int field of that name in an R class (R.string.class, ...), or 0
     * when there is none.
     */
    public static int getResourceId(String name, Class<?> resourceClass) {
        try {
            // getInt(null) reads a static field; a field that exists but is not an int throws
            // IllegalArgumentException, which is not caught here.
            return resourceClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    /**
     * The device's own id (ANDROID_ID), used as the MQTT client id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Maker and model of the phone, sent as the description of a registration.
     */
    public static String getDeviceDescription() {
        // A MANUFACTURER "X" and a MODEL "Y" give "X Y".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
