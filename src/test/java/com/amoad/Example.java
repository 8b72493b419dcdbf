/*
 * Builds an Activity with a sound button above a video view, hands the view a prepared shadow
 * player and ties muting to the button's checked state. It then fires the surface callbacks by
 * hand and idles the main looper until the player plays and the button's image has downloaded.
 * Along the way it prints each state change, whether an image shows, and the volume before and
 * after one press.
 */
package com.amoad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import imageserver.ImageServer;

/**
 * Example of use, a video with its sound button in an Activity: {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Indexed by the raw state ints the listener gets, so any value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATES = {"IDLE", "PLAYING", "PAUSED", "PLAYBACK_COMPLETED"};

    @Test
    public void run() throws Exception {
        // Installed before the views are created, so any https image fetch they start goes through
        // ImageServer.
        ImageServer.install();
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final VideoPlayerView video = new VideoPlayerView(activity);
        final SoundButton sound = new SoundButton(activity);
        layout.addView(sound);
        layout.addView(video);
        activity.setContentView(layout);

        // Gives the shadow player media info for the source, a 10000 ms duration and no
        // preparation delay, before the player below is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video.mp4");
        player.prepare();
        video.setOnPlayerViewStateChangeListener((prevState, newState) ->
                System.out.println("video: " + STATES[prevState] + " -> " + STATES[newState]));
        video.setMediaPlayer(player, false);
        // The button is checked while the sound is on.
        video.setMuted(!sound.isChecked());
        sound.setOnCheckedChangeListener(isChecked -> video.setMuted(!isChecked));

        // The device creates the surface once the view is laid out.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Polls at most 250 times 20 ms, about five seconds; a timeout does not fail the run, the
        // prints just show what was reached.
        for (int i = 0; i < 250 && !(player.isPlaying() && sound.isBitmapDownloaded()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BitmapDrawable image = (BitmapDrawable) sound.getDrawable();
        System.out.println("sound button shows an image: " + (image != null && image.getBitmap() != null));

        System.out.println("volume before the press: " + shadowOf(player).getLeftVolume());
        // Only ACTION_DOWN is sent; the change listener above then calls setMuted with the negated
        // checked state.
        sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        System.out.println("volume after the press: " + shadowOf(player).getLeftVolume());
    }
}
