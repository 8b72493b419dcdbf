/*
 * Tests SoundButton against images served from local files: the shared images load once and a
 * later button shows them at once, the button's measured size on an xxhdpi screen, and a touch
 * down toggling state, image and listener. Each setUp installs the image server and swaps the
 * AsyncTask executor for one that counts each task and runs it inline, so a test can compare
 * download counts before and after.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import imageserver.ImageServer;

// The images are shared for the whole run, so the test that starts without them runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SoundButtonTest {

    /**
     * Path relative to the working directory inside the default server root, used to decode the
     * expected bitmaps straight from disk.
     */
    private static final String IMAGES = "stubs/imageserver/creatives/shared/movie/";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AtomicInteger mDownloads = new AtomicInteger();

    @Before
    public void setUp() {
        ImageServer.install();
        // Downloads run at once on the calling thread; their results still reach the main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            mDownloads.incrementAndGet();
            task.run();
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(SoundButton button) {
        BitmapDrawable drawable = (BitmapDrawable) button.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void assertShows(String image, SoundButton button) {
        // sameAs compares size, config and pixels; if the button shows nothing, shown returns null
        // and this throws NullPointerException.
        assertTrue(shown(button).sameAs(BitmapFactory.decodeFile(IMAGES + image)));
    }

    private static void touch(SoundButton button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 40, 0));
    }

    @Test
    public void imagesAreDownloadedOnceAndShared() {
        // A root that holds no files, so the first download fails with an IOException and the
        // button is left with no image.
        System.setProperty(ImageServer.ROOT_PROPERTY, "stubs/missing");
        SoundButton first = new SoundButton(mContext);
        idle();
        assertFalse(first.isBitmapDownloaded());
        assertNull(shown(first));

        // Clearing the property restores the default root, so the retry below finds the files
        // under IMAGES.
        System.clearProperty(ImageServer.ROOT_PROPERTY);
        first.downloadBitmapIfNeed();
        idle();
        assertTrue(first.isBitmapDownloaded());
        assertShows("sound_off.png", first);

        // Snapshot of tasks run so far; the later button must show the image with no idle in
        // between and no new task.
        int downloads = mDownloads.get();
        SoundButton later = new SoundButton(mContext);
        assertShows("sound_off.png", later);
        assertEquals(downloads, mDownloads.get());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void measuresTheHalfDensityImageBox() {
        SoundButton button = new SoundButton(mContext);
        button.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(120, button.getMeasuredWidth());
        assertEquals(120, button.getMeasuredHeight());
    }

    @Test
    public void touchDownTogglesStateImageAndListener() {
        final SoundButton button = new SoundButton(mContext);
        idle();
        final List<Boolean> told = new ArrayList<>();
        button.setOnCheckedChangeListener(told::add);
        // The down alone toggles; the up after it must not toggle back, since the state ends
        // checked and the listener heard only one true.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(button.isChecked());
        assertShows("sound_on.png", button);
        assertEquals(List.of(true), told);

        // A listener that sets the state back is not told of its own change.
        button.setOnCheckedChangeListener(isChecked -> {
            told.add(isChecked);
            // Sets the state back to checked from inside the listener; the list must gain only the
            // false, not a second true.
            button.setChecked(true);
        });
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(button.isChecked());
        assertShows("sound_on.png", button);
        assertEquals(List.of(true, false), told);
    }
}
