/*
 * Fetches the channel catalog as a JSON array over HTTP and builds live stream addresses. Both are
 * rooted at one base URL, which is read from a system property on every call, so a changed
 * property applies to the next request. channels buffers the whole body and parses it, keeping
 * what Channel.from returns and dropping its nulls. streamUrl only joins strings.
 */
package gr.peldero.tv2.car;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The TV2 catalog and live stream addresses. */
final class Catalog {
    private Catalog() {}

    /** The system property tv2.base points the app at another server, such as a local one. */
    private static String base() {
        return System.getProperty("tv2.base", "https://tv2.example/tv2/");
    }

    /** Fetches the catalog. Entries without an id are skipped; any failure throws. */
    static List<Channel> channels() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + "channels.json").openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        try {
            int status = connection.getResponseCode();
            // Any status but 200 fails the call, with the code in the message, such as "HTTP 404".
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            // A body that is JSON but not an array, such as an object, throws JSONException here.
            JSONArray array = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            List<Channel> channels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Channel channel = Channel.from(array.getJSONObject(i));
                if (channel != null) channels.add(channel);
            }
            return channels;
        } finally {
            connection.disconnect();
        }
    }

    /** The channel's live HLS address. */
    static String streamUrl(String id) {
        // The id is joined as given, with no escaping.
        return base() + "live/" + id + ".m3u8";
    }
}
