/*
 * Builds file paths, stamped with the time, for camera snapshots and recordings, and tells the
 * media scanner about new files. init must run first, because getFilePath for cache snapshots and
 * addVideoToGallery use the stored context; BaseRecordFragment calls it on attach. Pictures and
 * movies go into a subfolder of the shared folders, and cache snapshots go into the app's cache.
 */
package app.device.video.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where snapshots and recordings of the cameras go: the phone's Pictures/Unica and Movies/Unica
 * folders, or the app's cache for a snapshot kept only for a while; the gallery is told of each new
 * file.
 */
public class MediaStorage {
    public enum MediaType {
        DHImage, DHImageCache, DHVideo
    }

    private static Context context;

    /** The app's context, which the gallery and the cache need. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** A new file's path for that kind, named after title and the time: "Yard_20240501_120000.jpg". */
    public static String getFilePath(MediaType type, String title) {
        File folder;
        if (type == MediaType.DHImageCache)
            folder = context.getCacheDir();
        else
            folder = new File(Environment.getExternalStoragePublicDirectory(type == MediaType.DHVideo
                    ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Unica");
        // The result is not read; nothing happens when the folder already exists.
        folder.mkdirs();
        // Locale.US keeps the digits ASCII whatever the phone's language.
        String name = title + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Both image kinds end in .jpg; only DHVideo ends in .mp4.
        return new File(folder, name + (type == MediaType.DHVideo ? ".mp4" : ".jpg")).getPath();
    }

    /**
     * Uses the context passed in rather than the stored one, so init is not needed here; the type
     * is always image/jpeg.
     */
    public static void addImageToGallery(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {"image/jpeg"}, null);
    }

    public static void addVideoToGallery(String path) {
        MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {"video/mp4"}, null);
    }
}
