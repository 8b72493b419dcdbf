package com.amoad.common;

import android.content.Context;
import android.os.Handler;

public final class Threads {

    private Threads() {
    }

    /**
     * Runs the runnable on the main thread of the context's app, from whatever thread it is called.
     */
    public static void startOnUiThread(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(runnable);
    }
}
