/*
 * Fetches /7.html from the host and port of a stream URL, parses its comma-separated body into a
 * TrackInfo and reports to a Listener. doInBackground records the URL and a result code (0 parsed,
 * -3 unparsable, -1 I/O error) in fields that onPostExecute reads, so it must run first. On
 * failure the listener gets onTrackLoadFailed and then onTrackLoaded with the empty TrackInfo.
 */
package com.rennonor.lagureggae.terbaruoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's figures from its Shoutcast server's /7.html.
 */
public class TrackLoadListener extends TrackInfoLoadTask<String, TrackInfo> {
    public interface Listener {
        void onTrackLoaded(TrackInfo trackInfo);

        void onTrackLoadFailed(String html, int result);
    }

    private final Listener listener;
    private String url;
    private int result;

    public TrackLoadListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // getPort() gives -1 when the URL names none, which makes the new URL use the
            // protocol's default port; the stream's path and query are replaced by /7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast answers /7.html only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                TrackInfo trackInfo = parse(out.toString("UTF-8"));
                result = trackInfo == null ? -3 : 0;
                return trackInfo;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result = -1;
            return null;
        }
    }

    /** The figures in a /7.html body "current,status,peak,max,unique,bitrate,song title", or null. */
    static TrackInfo parse(String html) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the title, e.g.
        // "<body>12,1,40,500,9,128,A - B, Live</body>" gives 12 current listeners, bitrate 128 and
        // title "A - B, Live".
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            int[] n = new int[6];
            for (int i = 0; i < 6; i++) {
                n[i] = Integer.parseInt(parts[i].trim());
            }
            return new TrackInfo(n[0], n[1], n[2], n[3], n[4], n[5], parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            // The failure callback is passed the requested URL, not the body.
            listener.onTrackLoadFailed(url, result);
            trackInfo = TrackInfo.empty();
        }
        listener.onTrackLoaded(trackInfo);
    }
}
