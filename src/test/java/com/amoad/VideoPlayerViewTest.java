/*
 * Tests VideoPlayerView with a prepared shadow MediaPlayer inside an Activity, firing the surface
 * callbacks by hand and polling the main looper, against the states it reports to its listener.
 * The tests check that it plays and pauses as visibility, screen, surface and the share in view
 * change. They also check that completion, detaching or a player passed as completed leave the
 * position at the end, that an error is reported as completed, and how muting and measuring
 * behave. setUp records every reported state with its thread, and the player subclass records the
 * thread calling start, so one test checks all run on the main thread.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

    private static final String VIDEO = "video.mp4";
    /**
     * Must equal the duration given to MediaInfo, since assertCompletedAtEnd compares the end
     * position with it.
     */
    private static final int DURATION = 10000;

    private final List<Integer> mStates = new ArrayList<>();
    /** Threads that called the listener or started a player. */
    private final List<Thread> mThreads = new CopyOnWriteArrayList<>();
    private Activity mActivity;
    private ViewGroup mContent;
    private VideoPlayerView mView;
    private MediaPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        mActivity = Robolectric.setupActivity(Activity.class);
        mContent = mActivity.findViewById(android.R.id.content);
        mView = new VideoPlayerView(mActivity);
        // Set before the view gets its player, so the first reported state is caught;
        // playsWhenAllConditionsHold expects exactly PAUSED then PLAYING.
        mView.setOnPlayerViewStateChangeListener((prevState, newState) -> {
            mStates.add(newState);
            mThreads.add(Thread.currentThread());
        });
        mContent.addView(mView);
        mPlayer = preparedPlayer();
        // Passes false as the second argument; completionDetachOrCompletedPlayerStopAtEnd passes
        // true and expects that player to end at its full duration.
        mView.setMediaPlayer(mPlayer, false);
        surface(true);
    }

    @After
    public void tearDown() {
        mContent.removeAllViews();
    }

    private MediaPlayer preparedPlayer() throws Exception {
        // Anonymous subclass only to record which thread calls start before the real start runs.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void start() {
                mThreads.add(Thread.currentThread());
                super.start();
            }
        };
        player.setDataSource(VIDEO);
        player.prepare();
        return player;
    }

    private void surface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Polls, idling the main looper, until the condition holds or five seconds pass. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, each idling the main looper so posted
        // work runs; the final assert fails the test on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int lastState() {
        // Throws IndexOutOfBoundsException when no state has been reported yet, which escapes
        // await instead of counting as false.
        return mStates.get(mStates.size() - 1);
    }

    private void awaitPlaying() throws InterruptedException {
        await(() -> mPlayer.isPlaying() && lastState() == VideoPlayerView.STATE_PLAYING);
    }

    private void awaitPaused() throws InterruptedException {
        await(() -> !mPlayer.isPlaying() && lastState() == VideoPlayerView.STATE_PAUSED);
    }

    private void assertCompletedAtEnd(MediaPlayer player) throws InterruptedException {
        await(() -> lastState() == VideoPlayerView.STATE_PLAYBACK_COMPLETED && player.getCurrentPosition() == DURATION);
        assertFalse(player.isPlaying());
    }

    @Test
    public void playsWhenAllConditionsHold() throws Exception {
        awaitPlaying();
        assertEquals(Arrays.asList(VideoPlayerView.STATE_PAUSED, VideoPlayerView.STATE_PLAYING), mStates);
        for (Thread thread : mThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void pausesWhenHiddenScreenOffOrSurfaceDestroyed() throws Exception {
        awaitPlaying();
        mView.setVisibility(View.INVISIBLE);
        awaitPaused();
        mView.setVisibility(View.VISIBLE);
        awaitPlaying();

        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitPaused();
        mActivity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitPlaying();

        surface(false);
        awaitPaused();
    }

    @Test
    public void pausesWhenLessThanHalfIsInView() throws Exception {
        awaitPlaying();
        // Scrolls the content up by 60% of the view's height, leaving 40% in view; with a height
        // of 1000 that is 600, and multiplying first keeps small heights from rounding to 0.
        mContent.scrollTo(0, mView.getHeight() * 6 / 10);
        awaitPaused();
        mContent.scrollTo(0, 0);
        awaitPlaying();
    }

    @Test
    public void completionDetachOrCompletedPlayerStopAtEnd() throws Exception {
        awaitPlaying();
        // Advances the main looper clock by the full duration so the shadow player reaches its end
        // and completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertCompletedAtEnd(mPlayer);

        MediaPlayer completed = preparedPlayer();
        mView.setMediaPlayer(completed, true);
        assertCompletedAtEnd(completed);

        mPlayer = preparedPlayer();
        mView.setMediaPlayer(mPlayer, false);
        awaitPlaying();
        // Detaching while playing is expected to run the player to its end.
        mContent.removeView(mView);
        assertCompletedAtEnd(mPlayer);
    }

    @Test
    public void errorIsToldAsCompletedAndStopsPlayback() throws Exception {
        awaitPlaying();
        shadowOf(mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> lastState() == VideoPlayerView.STATE_PLAYBACK_COMPLETED);
        // Number of states reported up to the error; reattaching the same player and recreating
        // its surface must add none and not start it.
        int told = mStates.size();

        mView.setMediaPlayer(mPlayer, false);
        surface(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mPlayer.isPlaying());
        assertEquals(told, mStates.size());
    }

    @Test
    public void setMutedSetsTheVolume() {
        mView.setMuted(true);
        // Only the left channel is checked: 0 when muted, 1 when not.
        assertEquals(0f, shadowOf(mPlayer).getLeftVolume(), 0f);
        mView.setMuted(false);
        assertEquals(1f, shadowOf(mPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void measuresTheVideoAspectRatioInsideTheBox() {
        int box = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // A 1920x1080 video in a 1000 px square box: 1000 * 1080 / 1920 = 562.5, taken as 562; the
        // portrait case swaps the sides.
        mView.setVideoSize(1920, 1080);
        mView.measure(box, box);
        assertEquals(1000, mView.getMeasuredWidth());
        assertEquals(562, mView.getMeasuredHeight());
        mView.setVideoSize(1080, 1920);
        mView.measure(box, box);
        assertEquals(562, mView.getMeasuredWidth());
        assertEquals(1000, mView.getMeasuredHeight());
    }
}
