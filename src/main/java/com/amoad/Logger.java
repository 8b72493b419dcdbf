/*
 * Writes a throwable to Android's warning log under the given tag.
 */
package com.amoad;

import android.util.Log;

final class Logger {

    private Logger() {
    }

    static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }
}
