/*
 * Downloads a URL to a file path in the background with OkHttp and reports to a listener. download
 * queues the request and returns at once. The callback then runs on an OkHttp worker thread and
 * copies the body into the file in 2048-byte chunks. It calls onDownloading after each chunk and
 * onDownloadSuccess at the end. A network error, a non-2xx status or any exception while writing
 * leads to onDownloadFailed instead. One instance and one client serve all callers.
 */
package com.zenletra.authclient.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFile {
    private static DownloadFile downloadFile;
    private final OkHttpClient okHttpClient;

    /**
     * Lazily creates the shared instance; the check is not synchronized, so it relies on callers
     * not racing on the first call.
     */
    public static DownloadFile get() {
        if (downloadFile == null) {
            downloadFile = new DownloadFile();
        }
        return downloadFile;
    }

    private DownloadFile() {
        okHttpClient = new OkHttpClient();
    }

    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        // A null url or path returns without any listener call, so the caller hears nothing back.
        if (url == null || saveDir == null) {
            return;
        }
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    if (!response.isSuccessful()) {
                        // Throwing here sends a bad status into the same catch as write errors, so
                        // the listener receives exactly one onDownloadFailed.
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(saveDir);
                    // Opens the target for writing from the start, replacing any existing file at
                    // that path.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of bytes received over the Content-Length; e.g. 3072 of 10240
                        // bytes gives 0.3 * 100 = 30. Several chunks can report the same value.
                        int progress = (int) (sum * 1.0f / total * 100);
                        if (listener != null) {
                            listener.onDownloading(progress);
                        }
                    }
                    fos.flush();
                    if (listener != null) {
                        listener.onDownloadSuccess();
                    }
                } catch (Throwable t) {
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                } finally {
                    // Both streams are closed on every path, and close errors are swallowed so
                    // they cannot change the outcome already reported.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

            }
        });
    }

    /**
     * All three callbacks arrive on the OkHttp worker thread, not on the caller's thread.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

}
