/*
 * Tests camera photos under native graphics, reusing a HomeTest instance for panel data,
 * navigation and teardown. Each test opens PhotoFragment from the home images page or the history.
 * openPhoto then polls until AppState.connection.requestedPhoto returns to 0, which these tests
 * take as the requested picture having been handled. After that the tests check the page's bitmap,
 * its progress text and whether a base64 copy was kept under AppState.filesPath. home.data is the
 * panel's data object, and edits to it are made under its lock.
 */
package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvoria.mymes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Photos from the panel's cameras, against the panel stand-in, which makes a PNG for each camera
 * zone and event photo. Pictures decode for real only with the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Used by composition, and its loadPanel and tearDown are called from this class's own Before
     * and After.
     */
    private final HomeTest home = new HomeTest();

    @Before
    public void loadPanel() throws Exception {
        home.loadPanel();
    }

    @After
    public void tearDown() throws Exception {
        home.tearDown();
    }

    /** Taps the photo's list row at that position, and waits until its image has come. */
    private void openPhoto(int position) throws Exception {
        ListView list = home.view(android.R.id.list);
        synchronized (home.data) {  // the panel makes its picture once the photo screen is laid out
            list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
            HomeTest.idle();
        }
        assertTrue(home.shown() instanceof PhotoFragment);
        // Polls with PanelLinkTest's looper-pumping wait, so the photo callbacks run on the main
        // thread.
        PanelLinkTest.waitFor(() -> AppState.connection.requestedPhoto == 0);
    }

    /** From the home's images page, asks the garden camera (radio zone 1) for a picture. */
    private void takeImmediateImage() throws Exception {
        home.connect();
        home.page(2);
        home.tap(R.id.ll_photo);
        // Only one camera zone is listed, so row 0 is the garden camera.
        assertEquals(Arrays.asList("Garden camera"), home.rows(R.id.zonePhotoName));
        openPhoto(0);
    }

    /**
     * Pages are looked up by tag, and the first photo's page is tag 1.
     */
    private View page(int tag) {
        return ((PhotoFragment) home.shown()).getViewPager().findViewWithTag(tag);
    }

    private static Bitmap bitmap(View page) {
        Drawable drawable = ((ImageView) page.findViewById(R.id.idPhotoToDisplay)).getDrawable();
        // Null when the page has no picture yet, which is how the history test tells an unloaded
        // page.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private static String progressText(View page) {
        return ((TextView) page.findViewById(R.id.pbPhotoProgressPercentage)).getText().toString();
    }

    @Test
    public void anImmediateImageFromACameraZone() throws Exception {
        takeImmediateImage();
        assertEquals(home.activity.getString(R.string.barPhoto) + " - Garden camera", home.text(R.id.photoTitle));
        View page = page(1);
        assertEquals(home.activity.getString(R.string.downloadImage) + " 100%", progressText(page));
        assertEquals(View.GONE, page.findViewById(R.id.llPhotoProgress).getVisibility());
        Bitmap picture = bitmap(page);
        assertEquals(160, picture.getWidth());
        assertEquals(120, picture.getHeight());
        // The received picture is also kept as a base64 file named after the photo.
        assertTrue(new File(AppState.filesPath + "105_base64.bin").exists());
    }

    @Test
    public void anEventsPhotosFromTheHistory() throws Exception {
        home.connect();
        home.history(R.id.history_complete);
        openPhoto(3);  // the garden camera's alarm: two photos
        PhotoFragment photos = (PhotoFragment) home.shown();
        assertEquals(2, photos.getViewPager().getAdapter().getCount());
        Bitmap first = bitmap(page(1));
        assertEquals(160, first.getWidth());
        // The second page stays empty until it is swiped to.
        assertEquals(null, bitmap(page(2)));

        photos.getViewPager().setCurrentItem(1);  // the swipe to the second photo asks for it
        // The swipe sets requestedPhoto to the second photo's number at once, before any reply.
        assertEquals(2, AppState.connection.requestedPhoto);
        PanelLinkTest.waitFor(() -> AppState.connection.requestedPhoto == 0);
        // The two event photos decode to different pictures.
        assertFalse(first.sameAs(bitmap(page(2))));
        assertTrue(new File(AppState.filesPath + "2_37_base64.bin").exists());
    }

    @Test
    public void aPhotoThatDoesNotDecodeShowsTheErrorAndIsDeleted() throws Exception {
        JsonObject pictures = new JsonObject();
        // Valid base64 whose bytes are not an image, so loading gets as far as decoding the
        // picture and fails there.
        pictures.addProperty("zone104", Base64.getEncoder().encodeToString("no picture".getBytes(StandardCharsets.US_ASCII)));
        home.data.add("pictures", pictures);
        takeImmediateImage();
        View page = page(1);
        assertEquals(home.activity.getString(R.string.decodingImageError), progressText(page));
        assertEquals(View.GONE, page.findViewById(R.id.idPhotoToDisplay).getVisibility());
        // A picture that fails to decode is not kept on disk.
        assertFalse(new File(AppState.filesPath + "105_base64.bin").exists());

        synchronized (home.data) {
            // "no picture" is 10 bytes, or 16 base64 characters. Keeping 13 leaves a length that
            // is not a multiple of 4, so the base64 decoding itself fails, and the same error text
            // is expected.
            pictures.addProperty("zone104", pictures.get("zone104").getAsString().substring(0, 13));  // cut short: not base64
        }
        // Going back and reopening sends a fresh request, now with the cut text.
        home.back();
        openPhoto(0);
        assertEquals(home.activity.getString(R.string.decodingImageError), progressText(page(1)));
    }
}
