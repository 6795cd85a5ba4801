/*
 * Downloads a URL with an HTTP GET into a file on a background thread and reports each stage to a
 * FileLoadingListener. onPreExecute calls onBegin and stamps the start second. doInBackground
 * copies the body in 1024-byte chunks, publishing the running total and content length, and
 * onProgressUpdate turns those totals into a speed. onPostExecute calls onEnd, then onFailure with
 * the stored IOException and response code, or onSuccess.
 */
package ru.dalnoto.myrecipes_microwave.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;

public class FileLoadingTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Forwards to MyClass.Log.d, so code here can call Log.d although the class extends AsyncTask.
     */
    public static class Log {
        public static int d(String tag, String message) {
            return MyClass.Log.d(tag, message);
        }
    }
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
    public static final String REQUEST_METHOD = "GET";

    private String url;
    private File destination;
    private FileLoadingListener fileLoadingListener;
    /**
     * Set only when doInBackground catches an IOException; a non-null value makes onPostExecute
     * report failure.
     */
    private Throwable throwable;
    private long start_tm = 0;

    /**
     * Running total at the last speed sample; speed is the byte difference since that sample.
     */
    private int lastDownCount = 0;
    private int speed = 0;
    private int respCode = 0;

    public FileLoadingTask(String url, File destination, FileLoadingListener fileLoadingListener)   {
        this.url = url;
        this.destination = destination;
        this.fileLoadingListener = fileLoadingListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fileLoadingListener.onBegin();
        start_tm = System.currentTimeMillis() / 1000;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int count;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.connect();
            // Read before getInputStream, which throws an IOException for HTTP error statuses, so
            // onFailure still receives the code; it stays 0 if connecting fails.
            respCode = connection.getResponseCode();
            // Is -1 when the server sends no length, and is passed on unchanged as the progress
            // maximum.
            int lenghtOfFile = connection.getContentLength();

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(destination);

            byte data[] = new byte[1024];

            int total = 0;

            while ((count = input.read(data)) != -1) {
                // Checked after a read, so on cancel the chunk just read is not written and the
                // partial file is left in place.
                if (isCancelled()) {
                    break;
                }

                total += count;
                publishProgress(total, lenghtOfFile);

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
        } catch (IOException e) {
            this.throwable = e;
        } finally {
            // Closed also after a network error or a read timeout.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // recompute the download speed once a second has passed
        if ((System.currentTimeMillis() / 1000)-start_tm >= 1) {
            // Example: totals of 20000 and then 50000 once the second changes give a speed of
            // 30000; seconds are truncated, so the real interval may be well under or over one
            // second.
            speed = values[0]-lastDownCount;
            lastDownCount = values[0];
            start_tm = System.currentTimeMillis() / 1000;
        }
        fileLoadingListener.onProgress(values[0], values[1], speed);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        fileLoadingListener.onEnd();

        if (throwable != null) {
            fileLoadingListener.onFailure(throwable, respCode);
        } else {
            fileLoadingListener.onSuccess();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        fileLoadingListener.onCancelled();
    }
}
