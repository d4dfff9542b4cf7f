/*
 * Downloads one URL into a file. The HTTP status and the content type are checked before any byte
 * is written. The body is then streamed to a temporary file while progress goes to the callback in
 * steps of its threshold. The callback can stop the copy. The outer finally always removes the
 * temporary file and closes the connection, whichever way the method ends.
 */
package com.mivorio.dev844351.app983815;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download used by FileDownloader on its worker thread. The data goes to a ".part"
 * file beside the target, which is renamed only when the download completes, so a cancelled or
 * failed download never leaves a partial file at the target path.
 */
public class DownloadTask {

    public interface DownloadCallback {
        /**
         * The number of bytes between progress reports. It is read again after every report, so it
         * may change during a download.
         */
        int updateThreshold();

        /**
         * Called once, before the body is read.
         */
        void setTotalBytes(long bytes);

        // Returning true cancels the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * Applies to connecting and to each read, so a stalled transfer fails with an exception
     * instead of blocking its thread forever.
     */
    private static final int TIMEOUT_MILLISECS = 30000;

    /**
     * Returns true when the file was written, false when the callback cancelled it. A reply whose
     * content type is one of unacceptableMimeTypes, or an HTTP error, throws IOException.
     */
    public static boolean download(String fromUri, File outFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        final File partFile = new File(outFile.getPath() + ".part");
        try {
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lower-cased, so "Text/HTML; charset=utf-8" is matched
                // as "text/html".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown or too large for an int, so the
            // callback receives 0 in that case.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            final File parent = outFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result is ignored: if the folder cannot be made, opening the part file below
                // throws instead.
                parent.mkdirs();
            }
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                long total = 0;
                // A report is made once total reaches the mark, and the next mark is set one
                // threshold past the current total. For example, with a threshold of 65536 and
                // full 8192-byte reads, reports come at 65536, 131072 and so on. A threshold of 0
                // reports after every read.
                long nextReport = callback.updateThreshold();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        nextReport = total + callback.updateThreshold();
                        if (callback.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            } finally {
                // The output is closed first, so its data is flushed into the part file before the
                // rename below.
                out.close();
                in.close();
            }
            if (cancelled) {
                return false;
            }
            if (!partFile.renameTo(outFile)) {
                throw new IOException("Unable to write " + outFile);
            }
            return true;
        } finally {
            // After a successful rename the part file no longer exists, so this only removes what
            // a cancel or a failure left behind.
            partFile.delete();
            connection.disconnect();
        }
    }
}
