/* Stand-in for ExoPlayer 2.x as VideoActivity calls it (the served versions lack this API). */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A media file read as an MP4 container: a chain of boxes, each led by its 32-bit size and type
 * (a size of 0 runs to the end). A box that runs past the end of the file ends in an EOFException,
 * as a truncated file does.
 */
public class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    public void read() throws IOException {
        File file = new File(uri.getPath());
        long left = file.length();
        if (left < 8) throw new EOFException("no box in " + file);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (left > 0) {
                long size = in.readInt() & 0xFFFFFFFFL;
                in.readInt();
                if (size == 0) size = left;
                if (size < 8 || size > left) throw new EOFException("box past the end of " + file);
                in.skipBytes((int) (size - 8));
                left -= size;
            }
        }
    }

    public static class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
