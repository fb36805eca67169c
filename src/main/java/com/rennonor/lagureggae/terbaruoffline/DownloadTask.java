/*
 * Downloads a URL over HttpURLConnection into a sibling file ending in .part, reporting progress
 * to a listener in chunks. The file is renamed onto the target only when the transfer ends without
 * cancellation. A non-2xx response or a listed MIME type throws IOException before any body is
 * read. The outer finally deletes the part file and disconnects on every exit.
 */
package com.rennonor.lagureggae.terbaruoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** An HTTP download into a file; a failed or cancelled download leaves no file behind. */
final class DownloadTask {

    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // Returns true when the download is cancelled.
        boolean onProgress(long progressBytes);
    }

    private DownloadTask() {
    }

    static void execute(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                        ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps 200 through 299; 304 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, after lowercasing:
            // "Text/HTML; charset=utf-8" is checked as "text/html", so the collection must hold
            // lowercase entries.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and the listener gets
            // that value as is.
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report is sent once at least chunkSize new bytes have arrived since the
                    // last one; with chunkSize 65536 and full 8192-byte reads, that is every
                    // eighth read. A chunk size of 0 or less reports after every read.
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            // On cancel, returning runs both finally blocks, which close the
                            // streams and delete the part file.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A final report with the full count still lets the listener cancel; only if it does
            // not is the part file renamed, and a failed rename throws.
            if (!listener.onProgress(bytes) && !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
