/*
 * Shows a sound on/off toggle as one of two bitmaps chosen by the checked state, and reports
 * changes to a single listener. The bitmaps sit in a static array that every instance shares, so a
 * download started by one button fills the images for all later ones. Until a slot is filled, that
 * state shows no image. A touch-down flips the state, and a guard flag stops a listener that calls
 * setChecked from being notified again inside its own callback.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

final class SoundButton extends ImageView {

    private static final String TAG = SoundButton.class.getSimpleName();

    private static final String[] IMG_URLS = {
            "https://img.adserver.example/creatives/shared/movie/sound_on.png",   // IMG_ON
            "https://img.adserver.example/creatives/shared/movie/sound_off.png",  // IMG_OFF
    };
    private static final int IMG_WIDTH = 80;
    private static final int IMG_HEIGHT = 80;
    private static final int IMG_ON = 0;
    private static final int IMG_OFF = 1;

    /**
     * Slot order follows IMG_URLS and the IMG_ON/IMG_OFF indexes; a null slot means that image is
     * not loaded yet.
     */
    private static Bitmap[] sImgs = new Bitmap[IMG_URLS.length];

    private final float mScale;
    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private boolean mBroadcasting;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public SoundButton(Context context) {
        super(context);

        // Half the screen density is the scale: at density 3.0 it is 1.5, so the 80px art is drawn
        // at 120x120.
        mScale = AMoAdUtils.getDensity(context) / 2.0f;
        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        // Before any download finishes, the slot is null and the view shows nothing.
        setImage(mChecked);
        downloadBitmapIfNeed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size is always the scaled image size, for example 120x120
        // at density 3.0.
        setMeasuredDimension((int) (mScale * IMG_WIDTH), (int) (mScale * IMG_HEIGHT));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            setImage(mChecked);

            // If the listener calls setChecked, the state and image still change, but no nested
            // callback is made.
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    private void setImage(boolean checked) {
        setImageBitmap(sImgs[checked ? IMG_ON : IMG_OFF]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN toggles. Returning true consumes every event so the rest of the
            // gesture still comes here.
            setChecked(!mChecked);
        }
        return true;
    }

    public boolean isBitmapDownloaded() {
        // True only when every slot holds a bitmap.
        for (Bitmap img : sImgs) {
            if (img == null) {
                return false;
            }
        }
        return true;
    }

    public void downloadBitmapIfNeed() {
        // Any null slot starts a new task that fetches all the URLs again, not only the missing
        // ones.
        if (!isBitmapDownloaded()) {
            new BitmapDownloadTask(new BitmapDownloadTask.CompletionHandler() {
                @Override
                public void completed(Bitmap[] bitmaps) {
                    // Failed slots keep the shared image; one still null is retried next time.
                    for (int i = 0; i < bitmaps.length; i++) {
                        if (bitmaps[i] != null) {
                            sImgs[i] = bitmaps[i];
                        }
                    }
                    // This runs on the UI thread, so the view can be redrawn with the current
                    // state.
                    setImage(mChecked);
                }
            }).execute(IMG_URLS);
        }
    }

    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap[]> {

        private static final String TAG = BitmapDownloadTask.class.getSimpleName();
        /**
         * 5000 ms, used for both the connect and the read of each URL.
         */
        private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

        interface CompletionHandler {
            void completed(Bitmap[] bitmaps);
        }

        private final CompletionHandler mHandler;

        public BitmapDownloadTask(CompletionHandler handler) {
            mHandler = handler;
        }

        @Override
        protected Bitmap[] doInBackground(String... urls) {
            // A slot stays null when its fetch fails, or when the loop stops before reaching it.
            Bitmap[] bitmaps = new Bitmap[urls.length];
            for (int i = 0; i < urls.length; i++) {
                if (isCancelled()) {
                    break;
                }
                InputStream in = null;
                try {
                    URL url = new URL(urls[i]);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(TIMEOUT_MILLIS);
                    conn.setReadTimeout(TIMEOUT_MILLIS);
                    in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which leaves the slot
                    // empty.
                    bitmaps[i] = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Logger.w(TAG, e);
                } catch (OutOfMemoryError e) {
                    Logger.w(TAG, e);
                    // Out of memory ends the loop, so the later URLs are not tried.
                    break;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            // AsyncTask calls this on the UI thread; skipped if the task is cancelled.
            mHandler.completed(bitmaps);
        }
    }
}
