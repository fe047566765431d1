package com.cyvitro.girlsecret.ui.widget.danmaku;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations for the danmaku (flying comment) items.
 */
public class AnimationHelper {

    /** Speed of an item, in dp per second. */
    private static final int SPEED_DP_PER_SECOND = 80;

    /**
     * A horizontal move from fromX to toX (pixels, relative to the view's place) at a steady
     * speed, so that every item crosses the screen equally fast whatever the distance.
     */
    public static Animation createTranslateAnim(Context context, int fromX, int toX) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        float distanceDp = Math.abs(toX - fromX) / density;
        animation.setDuration((long) (distanceDp * 1000 / SPEED_DP_PER_SECOND));
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
