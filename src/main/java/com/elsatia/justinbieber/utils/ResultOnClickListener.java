package com.elsatia.justinbieber.utils;

import android.view.View;

/**
 * A tap on a list row, with the song it shows.
 */
public interface ResultOnClickListener {
    void onClick(View view, VideoInfo info);
}
