/*
 * Creates a new sideways shake animation on each call through one shared instance.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/** A short sideways shake, as for a field with an error. */
public final class ShakeAnimationFactory {

    public static final ShakeAnimationFactory instance = new ShakeAnimationFactory();

    private ShakeAnimationFactory() {
    }

    public Animation create(Context context) {
        // 8 dp in pixels: at density 2.0 the offset is 16 px.
        float offset = 8 * context.getResources().getDisplayMetrics().density;
        Animation shake = new TranslateAnimation(0, offset, 0, 0);
        shake.setDuration(400);
        // Four sine cycles over 400 ms: the view swings between -offset and +offset every 100 ms
        // and ends where it started.
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }
}
