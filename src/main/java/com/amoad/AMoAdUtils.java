package com.amoad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

final class AMoAdUtils {

    private AMoAdUtils() {
    }

    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the share (0 to 1) of the view's area that shows on screen, 0 when nothing of it
     * shows.
     */
    static float calcInViewRate(View view) {
        Rect rect = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        return (float) (rect.width() * rect.height()) / (view.getWidth() * view.getHeight());
    }
}
