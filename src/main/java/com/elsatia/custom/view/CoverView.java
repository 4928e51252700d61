/*
 * Spins the image one full turn every ten seconds, endlessly and at constant speed, with a single
 * ObjectAnimator on the view's rotation. The turning flag follows start() and stop(), so stop()
 * tells the callbacks only when a turn was under way, and a second stop() does nothing.
 */
package com.elsatia.custom.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An album cover that turns while its song plays. stop() ends a turning that start() began and
 * tells onRotateEnd.
 */
public class CoverView extends AppCompatImageView {

    public interface Callbacks {
        void onMorphEnd(CoverView coverView);

        void onRotateEnd(CoverView coverView);
    }

    private final ObjectAnimator rotation = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
    private Callbacks callbacks;
    private boolean turning;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotation.setDuration(10000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void start() {
        turning = true;
        rotation.start();
    }

    public void stop() {
        // This guard limits onRotateEnd to one call per start(), even if stop() is called again.
        if (!turning) return;
        turning = false;
        // cancel() leaves the cover at its current angle instead of snapping it back to zero.
        rotation.cancel();
        if (callbacks != null) callbacks.onRotateEnd(this);
    }

    public boolean isRunning() {
        return turning;
    }
}
