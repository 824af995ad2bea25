package com.galribex.azanaudiomp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HTTP into a file, reporting progress to a callback that can cancel.
 */
public class FileFetcher {

    public interface ProgressCallback {
        /**
         * Bytes to read between two progress reports; asked once the total is known.
         */
        int getChunkSize();

        /**
         * Size announced by the server; 0 when it announces none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches from into file, sending accept as the Accept header (when not null). An answer other
     * than 200 OK or with a MIME type in unacceptableMimeTypes throws an IOException before the
     * file is written. Progress is reported after every chunk and once more at the end. When the
     * callback cancels, the download stops and the partial file is deleted; the method then returns
     * normally.
     */
    public static void download(String from, File file, String accept,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + from);
                    }
                }
            }

            // -1 (no Content-Length) is reported as an unknown total of 0.
            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int chunkSize = cb.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        if (cb.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }

                if (progressBytes > reportedBytes && cb.onProgress(progressBytes)) {
                    return;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
