/*
 * Keeps one shared constant: UTF-8, the charset for the server's JSON.
 */
package app.device.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AppConstants {
    /** The charset of the server's JSON. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
