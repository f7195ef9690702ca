package com.calvetix.callrecorder.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Turns a row's icon between its two faces: the first half of the turn hides one face, the second
 * half brings in the other.
 */
public class CardFlipHelper {

    private static final long HALF_TURN_MS = 150;

    public static void flipCard(Context context, final View back, final View front, boolean showBack) {
        final View from = showBack ? front : back;
        final View to = showBack ? back : front;
        ObjectAnimator out = ObjectAnimator.ofFloat(from, View.ROTATION_Y, 0f, 90f).setDuration(HALF_TURN_MS);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
                from.setRotationY(0f);
                to.setVisibility(View.VISIBLE);
            }
        });
        ObjectAnimator in = ObjectAnimator.ofFloat(to, View.ROTATION_Y, -90f, 0f).setDuration(HALF_TURN_MS);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(out, in);
        set.start();
    }
}
