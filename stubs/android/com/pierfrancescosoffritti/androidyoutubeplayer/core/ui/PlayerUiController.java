/* Stand-in for android-youtube-player as VideoActivity calls it (the served versions lack this API). */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

import android.view.View;
import android.view.ViewGroup;

/** Holds the controls laid over the player. */
public class PlayerUiController {

    private final ViewGroup container;

    public PlayerUiController(ViewGroup container) {
        this.container = container;
    }

    public PlayerUiController addView(View view) {
        container.addView(view);
        return this;
    }

    public PlayerUiController showUi(boolean show) {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }
}
