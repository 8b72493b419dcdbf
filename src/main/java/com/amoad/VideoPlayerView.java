/*
 * Plays a MediaPlayer that is handed in from outside on this surface. It runs only while a surface
 * exists, the screen is unlocked and on, the view is visible and at least half of it is on screen,
 * and it pauses otherwise. Several inputs each set one flag and then call pauseOrResume, the
 * single place that starts, pauses or seeks the player: the in-view timer, the screen receiver,
 * visibility changes, surface callbacks, and player completion or error. Attach sets up the timer
 * and receiver, and detach removes them.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.amoad.common.Threads;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerView extends SurfaceView {

    @SuppressWarnings("unused")
    private static final String TAG = VideoPlayerView.class.getSimpleName();

    /**
     * Play needs a rate of at least 0.5, and pause happens below 0.5.
     */
    private static final float IN_VIEW_RATE_PLAY = 0.5f;
    private static final float IN_VIEW_RATE_PAUSE = 0.5f;
    /**
     * A tick every 500 ms, with the first at once.
     */
    private static final long IN_VIEW_MONITOR_INTERVAL = 500L;

    // player states from the viewpoint of player view.
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYBACK_COMPLETED = 3;

    // internal states from the viewpoint of media player.
    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    /**
     * This is the public state sent to the listener; mMediaPlayerStatus drives the decisions.
     */
    private int mPlayerViewStatus = STATE_IDLE;
    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;
    private OnPlayerViewStateChangeListener mOnStateChangeListener;

    private boolean mIsVisible;
    private boolean mIsScreenOn;
    private boolean mIsInView;
    /**
     * Set when a new player or surface arrives, and cleared only when a seek completes.
     */
    private boolean mNeedsSeek;
    /**
     * While true, the player is held paused at its end.
     */
    private boolean mIsPlaybackCompleted;

    private MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder mSurfaceHolder;

    private Timer mTimer;

    public interface OnPlayerViewStateChangeListener {
        void onStateChanged(final int prevState, final int newState);
    }

    public VideoPlayerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getHolder().addCallback(mSurfaceHolderCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The size is fitted to the video's aspect. For a 1920x1080 video in 1000x1000: 1920*1000
        // < 1080*1000 is false, so height = 1000*1080/1920 = 562.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height < mVideoHeight * width) {
                width = height * mVideoWidth / mVideoHeight;
            } else {
                height = width * mVideoHeight / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Timer ticks run on a background thread and hand their work to the UI thread, where the
        // player and the flags are changed.
        startInViewRateMonitoring();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // ACTION_USER_PRESENT comes on unlock, so a lit but locked screen does not resume play.
        getContext().registerReceiver(mScreenStateChangeReceiver, filter);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            mIsScreenOn = pm.isScreenOn();
        } else {
            mIsScreenOn = pm.isInteractive();
        }
        mIsVisible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        stopInViewRateMonitoring();
        getContext().unregisterReceiver(mScreenStateChangeReceiver);

        // Detaching marks playback completed, so the player is paused and moved to its end.
        mIsPlaybackCompleted = true;
        pauseOrResume();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        mIsVisible = visibility == VISIBLE;
        pauseOrResume();
    }

    private void startInViewRateMonitoring() {
        // Cancels any earlier timer so that attaching again does not run two.
        stopInViewRateMonitoring();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Threads.startOnUiThread(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        // The rate is read on the UI thread. mIsInView changes only when a
                        // threshold is crossed, so pauseOrResume is not called on every tick.
                        float inViewRate = AMoAdUtils.calcInViewRate(VideoPlayerView.this);
                        if (!mIsInView && inViewRate >= IN_VIEW_RATE_PLAY) {
                            mIsInView = true;
                            pauseOrResume();
                        } else if (mIsInView && inViewRate < IN_VIEW_RATE_PAUSE) {
                            mIsInView = false;
                            pauseOrResume();
                        }
                    }
                });
            }
        }, 0, IN_VIEW_MONITOR_INTERVAL);
    }

    private void stopInViewRateMonitoring() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A zero dimension leaves the buffer size alone, and onMeasure then uses the full spec.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    public void setMediaPlayer(MediaPlayer newPlayer, boolean isCompleted) {
        // newPlayer must be non-null. Passing the same player again only updates the completion
        // flag and runs the check again.
        if (!newPlayer.equals(mMediaPlayer)) {
            unsetMediaPlayer();
            mMediaPlayer = newPlayer;
            mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setPlayerViewState(STATE_IDLE);
            // A player handed in counts as prepared, so isInPlaybackState becomes true.
            setMediaPlayerState(PLAYER_STATE_PREPARED);
            setVideoSize(newPlayer.getVideoWidth(), newPlayer.getVideoHeight());
            // The next pauseOrResume seeks to 0, or to the end if completed.
            mNeedsSeek = true;
        }
        mIsPlaybackCompleted = isCompleted;
        pauseOrResume();
    }

    private void unsetMediaPlayer() {
        if (mMediaPlayer != null) {
            // Clears the listeners and display so the old player's callbacks no longer reach this
            // view. The player itself is not released here.
            setPlayerViewState(STATE_IDLE);
            setMediaPlayerState(PLAYER_STATE_IDLE);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setDisplay(null);
            mMediaPlayer = null;
        }
    }

    private void pauseOrResume() {
        // Does nothing with no player, or in the IDLE or ERROR state.
        if (isInPlaybackState()) {
            if (mIsPlaybackCompleted) {
                mMediaPlayer.pause();
                setPlayerViewState(STATE_PLAYBACK_COMPLETED);
                setMediaPlayerState(PLAYER_STATE_PLAYBACK_COMPLETED);
            } else if (mSurfaceHolder != null && mIsScreenOn && mIsVisible && mIsInView) {
                mMediaPlayer.start();
                setPlayerViewState(STATE_PLAYING);
                setMediaPlayerState(PLAYER_STATE_PLAYING);
            } else {
                // a player that is only prepared is started once before pausing
                if (mMediaPlayerStatus == PLAYER_STATE_PREPARED) {
                    mMediaPlayer.start();
                }
                mMediaPlayer.pause();
                setPlayerViewState(STATE_PAUSED);
                setMediaPlayerState(PLAYER_STATE_PAUSED);
            }
            // The target is getDuration() after completion and 0 otherwise. mNeedsSeek stays set
            // until onSeekComplete, so calls before then seek again.
            if (mIsPlaybackCompleted || mNeedsSeek) {
                mMediaPlayer.seekTo(mIsPlaybackCompleted ? mMediaPlayer.getDuration() : 0);
            }
        }
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states.
        return (mMediaPlayer != null && mMediaPlayerStatus != PLAYER_STATE_ERROR && mMediaPlayerStatus != PLAYER_STATE_IDLE);
    }

    public void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            // Volume is 0 or 1 on both channels.
            float volume = muted ? 0 : 1;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setOnPlayerViewStateChangeListener(OnPlayerViewStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    private void setMediaPlayerState(int newState) {
        // Stored only, with no listener call.
        if (mMediaPlayerStatus != newState) {
            mMediaPlayerStatus = newState;
        }
    }

    private void setPlayerViewState(int newState) {
        // The listener is called only on a real change. prevState and newState are finals, so the
        // callback reports this transition even if later ones happen first.
        if (mPlayerViewStatus != newState) {
            final int prevState = mPlayerViewStatus;
            mPlayerViewStatus = newState;

            // The listener is captured now and called on the UI thread.
            final OnPlayerViewStateChangeListener listener = mOnStateChangeListener;
            if (listener != null) {
                Threads.startOnUiThread(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(prevState, newState);
                    }
                });
            }
        }
    }

    private BroadcastReceiver mScreenStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mIsScreenOn = true;
                pauseOrResume();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mIsScreenOn = false;
                pauseOrResume();
            }
        }
    };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The current player is moved to the new surface, and a seek is marked for the next
            // pauseOrResume.
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            mSurfaceHolder = holder;
            mNeedsSeek = true;
            pauseOrResume();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
            // With no holder, pauseOrResume pauses the player.
            mSurfaceHolder = null;
            pauseOrResume();
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion pauses the player, seeks it to the end and reports
            // STATE_PLAYBACK_COMPLETED.
            mIsPlaybackCompleted = true;
            pauseOrResume();
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mIsPlaybackCompleted = true;
            setPlayerViewState(STATE_PLAYBACK_COMPLETED);
            // ERROR makes isInPlaybackState false, so pauseOrResume does nothing until a different
            // player is set. Returning true marks the error as handled, so MediaPlayer does not
            // then call onCompletion.
            setMediaPlayerState(PLAYER_STATE_ERROR);
            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Ends the repeated seeking that pauseOrResume does while this flag is set.
            mNeedsSeek = false;
        }
    };
}
