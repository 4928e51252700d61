/*
 * Runs one HTTP GET with OkHttp on the AsyncTask background thread and copies the body into the
 * file in 8 KB chunks. After each chunk it publishes (total, downloaded), which reaches the
 * listener on the main thread. Cancellation is checked before every read. A cancelled or failed
 * run deletes the file and returns false, while a finished run keeps the file and returns true.
 */
package com.elsatia.justinbieber.utils;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a link into a file off the main thread. The listener hears the bytes written so far
 * and, unless the download is cancelled, whether it completed. A failed download leaves no file.
 */
public class SongLoader extends AsyncTask<Void, Integer, Boolean> {

    public interface DownloadListener {
        void onProgress(int total, int downloaded);

        void onComplete(boolean done, File file);
    }

    private final String link;
    private final File file;
    private final DownloadListener listener;

    public SongLoader(Activity activity, String link, File file, DownloadListener listener) {
        this.link = link;
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Request request = new Request.Builder().url(link).build();
        try (Response response = new OkHttpClient().newCall(request).execute();
             InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // contentLength is -1 when the server sends no length, so total can stay -1 while
            // downloaded keeps growing.
            int total = (int) response.body().contentLength();
            int downloaded = 0;
            byte[] buffer = new byte[8192];
            for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                downloaded += n;
                publishProgress(total, downloaded);
            }
            // A cancel that lands after the last read still falls through to the deletion below.
            if (!isCancelled()) return true;
        } catch (Exception e) {
            Console.log(e);
        }
        deleteVideoIfExists();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Boolean done) {
        listener.onComplete(done, file);
    }

    public void deleteVideoIfExists() {
        if (file.exists()) file.delete();
    }
}
