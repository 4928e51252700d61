package com.elsatia.custom.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The download button's ring; it is faded while no download shows its progress.
 */
public class ProgressCircleBar extends ProgressBar {

    public ProgressCircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        showProgress(false);
    }

    public void showProgress(boolean show) {
        setAlpha(show ? 1f : 0.3f);
    }
}
